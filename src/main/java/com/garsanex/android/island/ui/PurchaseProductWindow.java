/*
 * Shows a modal dialog listing what a purchasable bonus pack contains, or a list of bonus drop
 * items passed in, and either starts a store purchase or simply closes. The static show methods
 * set the static showed flag at once and post construction to the OpenGL view, so a second call
 * made while the first is still pending is ignored. createLandScapeDialog finds the PurchaseBonus
 * for the product ID, wires the buttons and calls addItems. addItems inflates one row per item and
 * fills it through a type-specific builder and the shared makeItemView. Dismissing the dialog
 * clears the static state.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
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

import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.billing.IslandPurchaseManager;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.bonuses.PurchaseBonus;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class PurchaseProductWindow extends WindowDialog {

    /**
     * Window built by the last posted show call, so closeWindow can cancel it from elsewhere;
     * assigned when the posted runnable runs and cleared in onDismiss.
     */
    private static volatile PurchaseProductWindow sCurrWindow = null;
    /**
     * Guards against stacked windows; reset on dismiss, in initDialogFail, when no bonus is found
     * for the product, and in onBuyItem.
     */
    private static volatile boolean showed = false;
    private ResourceManager mManager;
    /**
     * Constructor arguments kept until createLandScapeDialog reads them.
     */
    private Params mParams;
    /**
     * Bonus found by product ID; its items become the rows when mItems is null.
     */
    private PurchaseBonus mBonus;
    private final static String HIDDEN_ITEM_ICON = "icons/bank/icon_unknown.png"; /// иконка для скрытых бонусов
    /**
     * Null means purchase mode, where rows come from mBonus and the button buys; non-null means
     * info mode, where rows come from this list and the button only closes.
     */
    ArrayList<BonusDropItem> mItems; // список выпадающих элементов бонуса

    private class Params {
        public Params(String productID,
                      String title,
                      ArrayList<BonusDropItem> items,
                      boolean lockBlueprintBuy)
        {
            this.productID = productID;
            this.title = title;
            this.items = items;
            this.lockBlueprintBuy = lockBlueprintBuy;
        }
        public String productID;
        public String title;
        /// Список выпадающих элементов бонуса
        public ArrayList<BonusDropItem> items;
        /// Заперта ли возможность покупки чертежей
        public boolean lockBlueprintBuy;
    }

    /**
     * Does nothing when no window exists; otherwise goes through actionCancel, so the click sound
     * plays and the dismiss listener resets the statics.
     */
    public static void closeWindow() {
        if (null != sCurrWindow) {
            sCurrWindow.actionCancel();
        }

    }
    /**
     * The flag is set on the calling thread before the post, so it already blocks repeats while
     * construction is still queued; View.post runs the runnable on the UI thread, where the dialog
     * is built.
     */
    public static void show(final String productID, final String title, final ArrayList<BonusDropItem> items, final boolean lockBlueprintBuy) {
        if(showed) return;
        showed = true;
        final View gl = CCDirector.sharedDirector().getOpenGLView();
        gl.post(new Runnable() {
            public void run() {
                sCurrWindow = new PurchaseProductWindow(productID, title, items, lockBlueprintBuy);
            }
        });
    }

    /**
     * Same as the four-argument show, with lockBlueprintBuy false.
     */
    public static void show(final String productID, final String title, final ArrayList<BonusDropItem> items) {
        if(showed) return;
        showed = true;
        final View gl = CCDirector.sharedDirector().getOpenGLView();
        gl.post(new Runnable() {
            public void run() {
                sCurrWindow = new PurchaseProductWindow(productID, title, items, false);
            }
        });
    }


    /**
     * Clears showed after a failed setup so a later show call is not blocked forever.
     */
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Copies the stored parameters, then stops without showing anything when there is no bonus map
     * or no bonus for productID; in both cases showed is cleared so the window can be asked for
     * again.
     */
    public void createLandScapeDialog() {
        String productID = mParams.productID;
        String title = mParams.title;
        ArrayList<BonusDropItem> items = mParams.items;
        boolean lockBlueprintBuy = mParams.lockBlueprintBuy;

        HashMap<String, PurchaseBonus> bonuses = ServiceLocator.getGameService().getPurchaseBonuses();
        if(bonuses == null)
        {
            showed = false;
            return;
        }

        mBonus = bonuses.get(productID);
        if(mBonus == null)
        {
            showed = false;
            return;
        }

        mItems = items;

        dialog().setContentView(R.layout.purchase_product_view);

        // Close, OK, buy and closeWindow all dismiss, so this listener is where sCurrWindow and
        // showed are reset and discard runs.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                sCurrWindow = null;
                showed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });
        // A null title falls back to the bonus description.
        String txt = (title == null) ? mBonus.getDescription() : title;
        TextView infoText = (TextView) dialog().findViewById(R.id.textView);
        infoText.setText(txt);

        Button bClose = (Button) dialog().findViewById(R.id.button_close);
        bClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                actionCancel();
            }
        });
        Button but = (Button) dialog().findViewById(R.id.button_buy);
        // With no drop list, the button starts the purchase of productID. With a drop list, it
        // only cancels and is restyled as a blue OK button.
        if(mItems == null){// если это покупка
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onBuyItem(productID);
                }
            });
        }
        else {
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    actionCancel();
                }
            });
            but.setBackgroundResource(R.drawable.button_glass_blue);
            but.setText(R.string.buttonOkText);
        }

        // Runs after setContentView, because addItems looks up itemsLayout inside this content.
        addItems();

        dialog().show();
    }

    /**
     * Arguments are stored in Params before createDialog, so they are in place whenever
     * createLandScapeDialog reads them.
     */
    public PurchaseProductWindow(String productID, String title, ArrayList<BonusDropItem> items, boolean lockBlueprintBuy) {
        mManager = ServiceLocator.getProfileState().getResourceManager();
        mParams = new Params(productID, title, items, lockBlueprintBuy);
        createDialog();
    }

    /**
     * The row count comes from the same null test as makeItemView, so index i is always valid for
     * the list that method reads. Each row is inflated without a parent. If filling a row throws,
     * the stack trace is printed and only that row is skipped; for example, with three items where
     * the second fails, two rows are added.
     */
    private void addItems(){
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)dialog().findViewById(R.id.itemsLayout);

        int count;
        if(mItems == null)
            count = mBonus.getItems().size();
        else
            count = mItems.size();

        for(int i = 0; i < count; i++){
            RelativeLayout itemView = (RelativeLayout)inflater.inflate(R.layout.purchase_item_view, null, false);
            try {
                makeItemView(i, itemView);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                itemView = null;
            }
            if(itemView != null)
                layout.addView(itemView);
        }
    }

    /**
     * Chooses the builder by mode: bonus items from mBonus when mItems is null, otherwise drop
     * items from mItems.
     */
    private void makeItemView(int i, RelativeLayout layout){
        if(mItems == null)
            makeBonusItemView(mBonus.getItems().get(i), layout);
        else
            makeBonusDropItemView(mItems.get(i), layout);
    }

    /**
     * A hidden item shows the unknown icon and the hidden-gift text, with its count hidden and no
     * click handler. Blueprint types get a bitmap from the blueprint manager and good=true.
     * Resource-like types get an "icons/" path to the large icon. A type matching neither branch
     * leaves the row as inflated, and the row is still added.
     */
    private void makeBonusItemView(BonusItem bonusItem, RelativeLayout layout){
        boolean hidden = bonusItem.isHidden();
        if (hidden){ //если скрытый бонус
            int count = bonusItem.getMaxCount();
            Activity act = CCDirector.sharedDirector().getActivity();
            makeItemView(layout, HIDDEN_ITEM_ICON, act.getString(R.string.bankHiddenGiftItem), hidden, count, true, null, null, 0);
        }
        else {
            String type = bonusItem.getType();
            Object icon;
            String id;
            int count = bonusItem.getMaxCount();

            // Checked with contains, so blueprint_part and any other blueprint type take this
            // branch before the resource test.
            if (type.contains("blueprint")){
                BlueprintsManager manager = ServiceLocator.getProfileState().getBlueprintManager();
                String bpName;
                id = bonusItem.getValue();
                String type2 = type;
                int blueprintPartNum = 0;
                // Only the exact type blueprint_part passes its part number, both as bitmap text
                // and into the description; a whole blueprint passes null text.
                if(type.equals("blueprint_part")){//часть
                    /// Если это часть чертежа - фон дополняется текстом
                    blueprintPartNum = bonusItem.getBluePrintPartNum();
                    icon = manager.createBlueprintShopBitmap(id, String.valueOf(blueprintPartNum));
                    bpName = String.format(com.garsanex.android.island.Game.getStringById(R.string.blueprintDescription),
                            blueprintPartNum,
                            manager.getBlueprintName(id));
                }
                else{//полный
                    icon = manager.createBlueprintShopBitmap(id, null);
                    bpName = String.format(com.garsanex.android.island.Game.getStringById(R.string.blueprintWholeDescription),
                            manager.getBlueprintName(id));
                }
                makeItemView(layout, icon, bpName, hidden, count, true, id, type2, blueprintPartNum);
                return;
            }
            else if (type.contains("resource")
               || type.contains("cert")
               || type.contains("recipe")
               || type.contains("chest_bonus")
               || type.equals("bonus_chest")){

                ResourceManager rManager = ServiceLocator.getProfileState().getResourceManager();
                id = bonusItem.getValue();
                String bpName = rManager.resourceName(id);

                // Only the exact type cert gets the certificate title before the quoted name, as
                // in Title "Name"; other types containing cert keep the plain name.
                if(type.equals("cert"))
                {  /// Для сертификата к названию добавляется заголовок
                    bpName = String.format("%s \"%s\"", com.garsanex.android.island.Game.getStringById(R.string.certTitle), bpName);
                }
                String prefix = "icons/";
                icon = prefix + rManager.resourceIconLarge(id);
                makeItemView(layout, icon, bpName, hidden, count, false, id, type, 0);
            }
        }
    }

    /**
     * Drop items are never hidden. Blueprint rows use getCount for the count and getAmount for the
     * bitmap text and part number. Resource-like rows replace the count with getAmount. Unlike
     * makeBonusItemView, chest_bonus is matched exactly here.
     */
    private void makeBonusDropItemView(BonusDropItem dropItem, RelativeLayout layout){
        String type = dropItem.getType();
        Object icon;
        String id;
        int count = dropItem.getCount();

        if (type.contains("blueprint")){
            Activity act = CCDirector.sharedDirector().getActivity();
            Resources res = act.getResources();
            BlueprintsManager manager = ServiceLocator.getProfileState().getBlueprintManager();
            id = dropItem.getDropName();
            String bpName;
            int bluePrintPartNum = 0;
            // The amount is drawn on the bitmap for both part and whole blueprints.
            icon = manager.createBlueprintShopBitmap(id, String.valueOf(dropItem.getAmount()));
            if(type.equals("blueprint_part")){//часть
                bpName = res.getString(R.string.blueprintDescription);
                /// Если это часть чертежа - фон дополняется текстом
                bluePrintPartNum = dropItem.getAmount();
                String num = String.format(bpName, dropItem.getAmount(), manager.getBlueprintName(id));
                bpName = Game.getStringById(num);
            }
            else{//полный
                bpName = String.format(res.getString(R.string.blueprintWholeDescription), manager.getBlueprintName(id));
                bpName = Game.getStringById(bpName);
            }
            makeItemView(layout, icon, bpName, false, count, true, id, type, bluePrintPartNum);
        }
        else if (type.contains("resource")
                || type.contains("cert")
                || type.contains("recipe")
                || type.equals("chest_bonus")
                || type.equals("bonus_chest")){
            ResourceManager rManager = ServiceLocator.getProfileState().getResourceManager();
            id = dropItem.getDropName();
            String bpName = rManager.resourceName(id);
            count = dropItem.getAmount();

            if(type.equals("cert"))
            {  /// Для сертификата к названию добавляется заголовок
                bpName = String.format("%s \"%s\"", com.garsanex.android.island.Game.getStringById(R.string.certTitle), bpName);
            }
            String prefix = "icons/";
            icon = prefix + rManager.resourceIconLarge(id);
            makeItemView(layout, icon, bpName, false, count, false, id, type, 0);
        }
    }

    /// Наполнение кнопки элемента набора
    /// При нажатии на иконку выводится инфо-окно, соответствующее типу элемента
    private void makeItemView(RelativeLayout layout, Object icon, String itemText, boolean hideCount, int count, boolean good, String name, String type, int bluePrintPartNum){
        ImageView iconView = (ImageView) layout.findViewById(R.id.itemIcon);
        TextView text = (TextView) layout.findViewById(R.id.itemText);
        TextView countView = (TextView) layout.findViewById(R.id.itemCount);
        Bitmap bmp_icon = null;

        if(icon != null) {
            if(icon instanceof String)
                bmp_icon = ServiceLocator.getContentService().getImage((String)icon);
            else if(icon instanceof Bitmap)
                bmp_icon = (Bitmap)icon;
        }
        // When good is set, the bitmap goes into itemIconContainer and iconView is reassigned to
        // it, so the click listener below attaches to whichever view shows the image.
        if(bmp_icon != null) {
            if(good)
                iconView = (ImageView) layout.findViewById(R.id.itemIconContainer);
            iconView.setImageBitmap(bmp_icon);
        }
        if(itemText != null)
            text.setText(itemText);

        if(hideCount) {
            countView.setVisibility(View.GONE);
            View v = layout.findViewById(R.id.item_button_line);
            v.setVisibility(View.GONE);
        }
        else {
            String pcs = CCDirector.sharedDirector().getActivity().getString(R.string.soc_pcsText);
            // For example, count 5 gives "5 " followed by the localized pieces word.
            countView.setText(String.valueOf(count) + " " +pcs);

            /// При нажатии на иконку
            if(name != null){
                final String itemType = type;
                final String itemId = name;
                final int blueprintPartNum = bluePrintPartNum;
                iconView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // blueprint_part is tested before blueprint because contains("blueprint")
                        // also matches it. A null type always falls back to the resource info
                        // window.
                        if(itemType != null) {
                            if (itemType.contains("blueprint_part")) {// инфо-окно части чертежа
                                BlueprintWindow.showBlueprintPart(itemId,
                                        blueprintPartNum,
                                        count,
                                        true);
                            } else if (itemType.contains("blueprint")) {// инфо-окно полного чертежа
                                BlueprintWindow.showWholeBlueprint(itemId,
                                        count,
                                        true);
                            } else if (itemType.contains("cert")) {// инфо-окно сертификата на постройку
                                // Certificates whose ID starts with build_ drop those six
                                // characters, so build_mill opens the building info window for
                                // mill; other certificates show resource info.
                                if (itemId.startsWith("build_")) {
                                    InfoWindow.show(itemId.substring(6), true, true);
                                } else {
                                    WindowUtils.showResourceInfo(itemId);
                                }
                            }
                            else if (itemType.equals("chest_bonus")) {// нажатие на внутренности сундука
                                WindowUtils.showChestBonusCraftWindow(itemId,null,null, 3);
                            }
                            else if (itemType.equals("bonus_chest")) {// инфо-окно сундука с бонусом
                                // The name, description, small icon and possible_award list all
                                // come from the resource manager captured at construction.
                                BonusChestInfoWindow.show(mManager.resourceName(itemId),
                                        mManager.resourceDesc(itemId),
                                        "icons/"+mManager.resourceIcon(itemId),
                                        (ArrayList)mManager.resourceDict(itemId).get("possible_award") );
                            }
                            else { // инфо-окно ресурса
                                WindowUtils.showResourceInfo(itemId);
                            }
                        }
                        else
                            WindowUtils.showResourceInfo(itemId);
                    }
                });
            }
        }
    }

    /**
     * Only plays the sound and dismisses; cleanup happens in onDismiss.
     */
    public void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }
    /**
     * Dismisses first, then checks connectivity and billing support before asking the purchase
     * manager to buy. Each failure shows an alert with only a close button: a connection error
     * when offline, and a store-unavailable message when billing is not supported.
     */
    private void onBuyItem(String item_id)
    {
        showed = false;
        dialog().dismiss();

        if (ServiceLocator.getNetworkService().isOnline()) {
            if(IslandPurchaseManager.getInstance().checkBillingSupported())
                IslandPurchaseManager.getInstance().buyProductWithoutInfo(item_id);
            else{

                String t = CCDirector.theApp.getString(R.string.error);
                String b = CCDirector.theApp.getString(R.string.buttonCloseText);
                AlertLayer.showAlert(t, Game.getStringById(R.string.google_play_unavailable), b, null);
            }

        }
        else{

            String t = CCDirector.theApp.getString(R.string.errorConnection);
            String b = CCDirector.theApp.getString(R.string.buttonCloseText);
            AlertLayer.showAlert(t, CCDirector.theApp.getString(R.string.networkErrorTextPurchaseWindow), b, null);
        }
    }

}
