/*
 * Builds and shows a dialog that lists how to earn points in one chest-pursuit event: a reward row
 * for walkers, a boss row if the event has one, and one row for each building entry in the
 * caller's data map. The static showDialog blocks duplicates with the shared dialogShowing flag
 * and builds the dialog inside a Runnable posted through org.cocos2d.h.c.h().f(). The constructor
 * finds the event by id, fills the title and text, adds the rows and registers a bus listener so
 * other screens can close the dialog. Building rows read price, discount and required level from
 * the item config store. Clicking a row opens a boss, message or building info window.
 */
package com.garsanex.android.island.ac.bossinfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.events.ChestPursuitEvent;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ChestPursuitBuildingsDialog {
    private Dialog dialog;
    /**
     * The event whose handler supplies the titles, messages, icons, point drops and energy costs
     * for the reward rows; it stays null if no event matches the id.
     */
    private GameEvent chestPursuit;

    /**
     * The caller's map. The keys read are "buildings", "building_title", "building_text",
     * "points_name_2" and "style".
     */
    private HashMap<String, Object> data;

    /**
     * Static, so it is shared by every instance. It is true from the first accepted showDialog
     * call until a close button, dismiss, cancel, the bus event or a failed event lookup clears
     * it.
     */
    private static boolean dialogShowing = false;

    /**
     * The flag is set before the Runnable is posted, so a second call that arrives before
     * construction runs is dropped, not queued.
     */
    public static void showDialog(final HashMap<String,Object>data,final int chestPursuitId){
        if (dialogShowing == false) {
            dialogShowing = true;
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ChestPursuitBuildingsDialog(data,chestPursuitId);
                }
            });
        }
    }

    public ChestPursuitBuildingsDialog(HashMap<String,Object>data,int chestPursuitId){

        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.chestpursuitbuildings_view);

        this.data = data;

        // Every event is checked, so if several share the id, the last match in the list is used.
        ArrayList<GameEvent> list = ServiceLocator.getItemRepository().getEventsByType("chestPursuit",true);
        chestPursuit = null;
        for (GameEvent ev : list){
            if (ev.getEventId() == chestPursuitId){
                chestPursuit = ev;
            }
        }
        // Returning here never shows the dialog, so the flag is cleared first to let a later
        // showDialog call open it again.
        if (chestPursuit == null) {
            dialogShowing = false;
            return;
        }

        // A raw list whose elements are cast to HashMap in the loop below; null means no building
        // rows are added.
        ArrayList buildings = (ArrayList)this.data.get("buildings");

        String title = (String)this.data.get("building_title");
        String text = (String)this.data.get("building_text");
        TextView titleView = (TextView)dialog.findViewById(R.id.title);
        TextView textView = (TextView)dialog.findViewById(R.id.text);
        titleView.setText(title);
        textView.setText(text);

        if (buildings == null){
            dialog.dismiss();
        }

        // closeListener is assigned further down. This listener reads the field only when it runs,
        // which unregisters the bus listener so a closed dialog no longer reacts to close events.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                dialogShowing = false;
                EventBus.getInstance().removeListener(closeListener);
            }
        });
        // A cancelled Android dialog is also dismissed, so the dismiss listener above still
        // removes the bus listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                dialogShowing = false;
            }
        });


        // Both buttons go through closeDialog, which plays the click sound before dismissing.
        Button btnClose = (Button)dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        Button btnCancel = (Button)dialog.findViewById(R.id.but_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        // The walker row always comes first and the boss row second, followed by the building rows
        // in list order.
        ChestPursuitEvent event = (ChestPursuitEvent)chestPursuit.getHandler();
        LinearLayout list1 = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
        View cell = createRewardCell(event.getWalkerPointDrop(),event.getWalkerEnergy(),false);
        if (cell != null){
            list1.addView(cell);
        }
        if (event.hasBoss()) {
            cell = createRewardCell(event.getBossPointDrop(), event.getBossEnergy(), true);
            if (cell != null){
                list1.addView(cell);
            }
        }

        if (buildings != null){
            // Each element must be a HashMap with at least "name", "action" and "points" (a
            // numeric string).
            for (int index = 0;index < buildings.size();index ++){
                HashMap<String,Object>map = (HashMap<String,Object>)buildings.get(index);
                cell = createBuildingCell(map);
                list1.addView(cell);
            }
        }

        // ChestPursuitPackDialog fires "ActionCloseChestPursuit" from its bought message, so going
        // to the warehouse also closes this dialog.
        closeListener = new EventListener("ActionCloseChestPursuit") {
            @Override
            public void onEvent(Object data, Object extra) {
                dialogShowing = false;
                dialog.dismiss();
            }
        };
        EventBus.getInstance().addListener(closeListener);

        // The dialog is shown only after every row and listener is in place.
        dialog.show();
    }

    /**
     * Created in the constructor and removed from the bus by the dismiss listener.
     */
    private EventListener closeListener;

    /**
     * The dismiss listener also clears the flag, so setting it here again is harmless.
     */
    private void closeDialog(){
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
        dialogShowing =false;
    }

    /**
     * Fills the shared cell layout for the walker or boss row: isBoss chooses the title, message
     * and tourist icon, the price slot shows the energy cost with the energy drawable, and the
     * badge shows the point drop. For example, pointsCount 15 and energyCount 3 show "+15" and
     * "3". The sale and action icons are hidden because these rows are not buildings.
     */
    private View createRewardCell(int pointsCount,int energyCount,boolean isBoss){
        RelativeLayout layout =(RelativeLayout) ((LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext().getSystemService("layout_inflater")).inflate(R.layout.chestpursuitbuildings_cell, null, false);

        String title;
        String message;

        ChestPursuitEvent event = (ChestPursuitEvent)chestPursuit.getHandler();
        if (isBoss){
            title = event.getBossTitle();
        }
        else{
            title = event.getWalkersTitle();
        }

        if (isBoss){
            message = event.getBossMessage();
        }
        else{
            message = event.getWalkersMessage();
        }

        String iconName = event.getTouristIcon(isBoss);

        ImageView image = (ImageView)layout.findViewById(R.id.image);
        image.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(iconName));

        RelativeLayout layoutCell =(RelativeLayout)layout.findViewById(R.id.table_cell);
        layoutCell.setClickable(true);
        final String name = title;
        final String msg = message;
        // For the boss, the info dialog also gets the event's boss list. Walkers get a plain
        // message with one OK button and no callback.
        layoutCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBoss){
                    BossInfoDialog.show(name, msg, iconName, event.getBossList());
                }
                else{
                    String yes = IslandGameController.getLocalizedString("buttonOkText");
                    MessageDialog.show(name,msg,yes,null);
                }

            }
        });


        ImageView iconResource = (ImageView) layout.findViewById(R.id.image_resource); //иконка валюты
        iconResource.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(event.getPursuitIcon()));

        ImageView iconSale = (ImageView) layout.findViewById(R.id.image_sale); //теги скидки
        iconSale.setVisibility(View.GONE);

        TextView labelName = (TextView)layout.findViewById(R.id.label_name); //название ресурса
        labelName.setText(title);

        ImageView price = (ImageView)layout.findViewById(R.id.price_type); //иконка цены
        price.setBackgroundResource(R.drawable.energy);
        TextView labelPrice = (TextView)layout.findViewById(R.id.label_price);
        labelPrice.setText(String.valueOf(energyCount));

        ImageView action = (ImageView) layout.findViewById(R.id.image_action);
        action.setVisibility(View.GONE);

        StrokedTextView pointsCountTextView = (StrokedTextView)layout.findViewById(R.id.pursuitpoints_count);
        String text = String.format("+%1$d",pointsCount);
        pointsCountTextView.setText(text);

        layout.setPadding(7, 7, 7, 7);
        return layout;
    }

    /**
     * Builds a row for one building entry. The entry is cloned (HashMap.clone is shallow) so that
     * adding "points_name_2" for the info window leaves the caller's list entry unchanged.
     */
    private View createBuildingCell(HashMap<String, Object> data){
        String buildingName = String.valueOf(data.get("name"));
        String pointsName = (String)this.data.get("points_name_2");

        @SuppressWarnings("unchecked")
        HashMap<String, Object> bData = (HashMap<String, Object>)data.clone();
        bData.put("points_name_2",pointsName);

        RelativeLayout layout =(RelativeLayout) ((LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext().getSystemService("layout_inflater")).inflate(R.layout.chestpursuitbuildings_cell, null, false);
        RelativeLayout layoutCell =(RelativeLayout)layout.findViewById(R.id.table_cell);
        layoutCell.setClickable(true);

        final String name = buildingName;
        final HashMap<String, Object> bData2 = bData;
        layoutCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingInfoWindow.show(name, bData2);
            }
        });

        //скидки
        ImageView iconSale = (ImageView) layout.findViewById(R.id.image_sale);
        // The sale tag shows only for a positive Integer "discount" in the item config. For
        // example, discount 20 first tries "sale/sale_20.png".
        HashMap<String, Object> itemData = ServiceLocator.getKeyValueStore().getItemConfig(buildingName);
        if(itemData.containsKey("discount") && ((Integer) itemData.get("discount")) > 0){
            iconSale.setVisibility(View.VISIBLE);
            Bitmap bitmap = getSaleBitmap(((Integer) itemData.get("discount")));
            if (bitmap != null) {
                iconSale.setImageBitmap(bitmap);
            }
        }else {
            iconSale.setVisibility(View.GONE);
        }

        //название ресурса
        TextView labelName = (TextView)layout.findViewById(R.id.label_name);
        labelName.setText(localize(buildingName));

        //иконка ресурса
        ImageView image = (ImageView)layout.findViewById(R.id.image);
        // An icon that cannot be opened or decoded is logged and the image is left empty, so the
        // row is still built.
        try {
            image.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(buildingName)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //тип цены
        ImageView price = (ImageView)layout.findViewById(R.id.price_type);
        // getPriceType returns 1 when money1 is set and non-zero, otherwise 2, so a building
        // priced only in money2 gets the piastr icon.
        int priceType = getPriceType(buildingName);
        switch (priceType){
            case 1:
                price.setBackgroundResource(R.drawable.dollars_small);
                break;
            case 2:
                price.setBackgroundResource(R.drawable.piastr_small);
                break;
            default:
                price.setVisibility(View.GONE);
                break;
        }

        //цена
        TextView labelPrice = (TextView)layout.findViewById(R.id.label_price);
        labelPrice.setText(getPriceText(buildingName));

        //действие
        ImageView action = (ImageView) layout.findViewById(R.id.image_action);
        // String.valueOf turns a missing "action" into "null", which matches no branch, so the
        // layout's default image stays.
        String actionName = String.valueOf(data.get("action"));
        if (actionName.equals("build")){
            action.setBackgroundResource(R.drawable.chestpursuit_build);
        }
        else if (actionName.equals("collect")){
            action.setBackgroundResource(R.drawable.chestpursuit_profit);
        }
        else if (actionName.equals("upgrade")){
            action.setBackgroundResource(R.drawable.chestpursuit_upgrade);
        }
        else if (actionName.equals("repair")){
            action.setBackgroundResource(R.drawable.chestpursuit_repair);
        }
        else if (actionName.equals("destroy")){
            action.setBackgroundResource(R.drawable.chestpursuit_destroy);
        }

        //замочек недоступности ресурса
        if (isLocked(buildingName)){
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("build_lock.png");
            ImageView imageLock = (ImageView)layout.findViewById(R.id.image_lock);
            imageLock.setImageBitmap(bitmap);
        }

        // A non-empty "style" picks the currency icon: style "gold" gives "pursuit_gold.png"; a
        // missing or empty style falls back to "pursuit_diamond.png".
        String iconName = "pursuit_diamond.png";
        if (this.data.containsKey("style") && this.data.get("style").equals("") == false){
            String value = (String)this.data.get("style");
            iconName = String.format("pursuit_%s.png",value);
        }

        ImageView iconResource = (ImageView) layout.findViewById(R.id.image_resource); //иконка валюты
        iconResource.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(iconName));

        StrokedTextView pointsCountTextView = (StrokedTextView)layout.findViewById(R.id.pursuitpoints_count);
        // "points" must be a numeric string: "12" shows "+12", while a non-numeric value throws
        // NumberFormatException.
        String text = String.format("+%1$d",Integer.valueOf((String)data.get("points")));
        pointsCountTextView.setText(text);

        layout.setPadding(7, 7, 7, 7);
        return layout;
    }

    private String localize(String value){
        return IslandGameController.getLocalizedString(value);
    }
    /**
     * Uses money1 when it is positive, otherwise money2, otherwise an empty string. For example,
     * money1 0 and money2 5 give "5".
     */
    private String getPriceText(String name){
        HashMap<String, Object> option = ServiceLocator.getKeyValueStore().getItemConfig(name);
        Object money1 = option.get("money1");
        String price;
        if (money1 != null && ((Integer) money1) > 0)
            price = "" + (Integer) money1;
        else {
            Object money2 = option.get("money2");
            price = money2 != null ? "" + (Integer) money2 : "";
        }
        return price;
    }

    /**
     * Returns 1 for any non-null, non-zero money1 and 2 otherwise. This matches getPriceText,
     * which also falls back to money2.
     */
    private int getPriceType(String name){
        HashMap<String, Object> option = ServiceLocator.getKeyValueStore().getItemConfig(name);
        Integer price = (Integer) option.get("money1");
        if (price == null || price == 0){
            return 2;
        }
        return 1;
    }
    /**
     * Tries a discount-specific tag first, then the generic "sale/sale.png". Load exceptions are
     * swallowed, and null is returned if both fail, so the caller keeps the layout's default
     * image.
     */
    private Bitmap getSaleBitmap(int saleValue) {
        String filename ;
        Bitmap bm = null;
        filename = String.format("sale/sale_%d.png", saleValue);
        try {
            bm = ServiceLocator.getAssetLoader().loadBitmap(filename);
        } catch (Exception e) {
            //ничего не делаем
        }
        if (bm == null){
            filename = "sale/sale.png";
            try {
                bm = ServiceLocator.getAssetLoader().loadBitmap(filename);
            } catch (Exception e) {
                //ничего не делаем
            }
        }
        return bm;
    }

    /**
     * The building is locked only when the profile level is strictly lower; a player at exactly
     * the required level sees no lock.
     */
    private boolean isLocked(String name){

        HashMap<String, Object> item= ServiceLocator.getKeyValueStore().getItemConfig(name);
        int level = CommonUtils.toInt(item.get("level"));
        return ServiceLocator.getUserProfile().getLevel() < level;
    }
}
