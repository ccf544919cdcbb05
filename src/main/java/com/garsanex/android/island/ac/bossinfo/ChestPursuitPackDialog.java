/*
 * Shows one chest pack from a chest-pursuit event and lets the player pay for it with event
 * points. show() blocks duplicates with the static dialogShowing flag and builds the dialog inside
 * a posted Runnable. The constructor reads the points id, name and alert text from the event
 * options, fills the title, icon and text, adds one cell per entry in "resources" and sets the buy
 * button label; after showing, it registers a bus listener that refreshes the button. tryBuy
 * either asks for confirmation and then spends the points, collects the rewards, notifies and logs
 * the purchase, or offers the points store. The static purchasing flag ignores buy clicks while a
 * confirmation is pending.
 */
package com.garsanex.android.island.ac.bossinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.dialogs.BlueprintWindow;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ChestPursuitPackDialog {
    /**
     * Cleared only by the dismiss listener, through a Runnable handed to
     * org.cocos2d.h.c.h().f().a(...), so it stays true while the dialog is open.
     */
    private static boolean dialogShowing = false;
    private Dialog dialog;
    /**
     * Static. It is set when the purchase confirmation opens and cleared by its No or third
     * callback, or by showBoughtMessage after a purchase.
     */
    private static boolean purchasing = false;

    private HashMap<String, Object> data;
    private GameEvent chestPursuit;
    /**
     * The balance key that trySpend, getBalance and addBalance use for this event's currency.
     */
    private String pointsId;
    private String pointsName;
    private String notEnoughPointsAlert;

    /**
     * Set only when the cost exceeds the balance at construction time. updateBuyButton falls back
     * to the diamond icon while it is null.
     */
    private String iconName;
    private ImageView buyIcon;
    private TextView closeText;
    private Button closeButton;

    private EventListener updateListener;

    public static void show(final HashMap<String, Object> data, final GameEvent event, final String resIcon){
        if (dialogShowing == false) {
            dialogShowing = true;
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ChestPursuitPackDialog(data,event,resIcon);
                }
            });
        }
    }

    /**
     * chestPursuit must be non-null, since its options are read right away. data must hold
     * "title", "text", a numeric "cost", "resources" and a numeric-string "id" for the purchase
     * path.
     */
    public ChestPursuitPackDialog(final HashMap<String,Object>data,GameEvent chestPursuit,final String resIcon){
        final HashMap<String,Object> options = chestPursuit.getOptions();

        this.chestPursuit = chestPursuit;
        this.data = data;
        this.pointsId = (String)options.get("points_id");
        this.pointsName = (String)options.get("points_name_2");
        this.notEnoughPointsAlert = (String)options.get("not_enough_points_alert");

        Activity activity = org.cocos2d.h.c.h().b();
        this.dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.chest_pursuit_pack_view);

        // Removes the update listener so balance refreshes stop reaching this closed dialog.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface paramDialogInterface) {
                EventBus.getInstance().removeListener(updateListener);
                org.cocos2d.h.c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        dialogShowing = false;
                    }
                });
            }
        });

        TextView textView = (TextView)this.dialog.findViewById(R.id.textView1);
        textView.setText((String)this.data.get("title"));

        ImageView iconView = (ImageView)this.dialog.findViewById(R.id.imageView1);
        Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(resIcon);
        if (bitmap != null){
            iconView.setImageBitmap(bitmap);
        }

        textView = (TextView)this.dialog.findViewById(R.id.textView2);
        textView.setText((String)this.data.get("text"));

        this.closeText = (TextView)this.dialog.findViewById(R.id.btn_close_text);
        this.closeButton = (Button)this.dialog.findViewById(R.id.btn_close);
        // Despite its id, this button is the buy button, and clicks are ignored while a
        // confirmation is pending.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purchasing == false){
                    tryBuy(data,options);
                }
            }
        });

        // "cost" may be a number or a numeric string. This label is replaced by "take" when the
        // balance already covers the cost.
        String btnText = String.format(IslandGameController.getLocalizedStringById(R.string.random_chests_open_button),Integer.valueOf(String.valueOf(this.data.get("cost"))));

        this.closeText.setText(btnText);

        this.buyIcon = (ImageView)this.dialog.findViewById(R.id.buy_for_icon);
        // If cost is 50 and the balance is 60, the label becomes "take" and the currency icon is
        // hidden; with a balance of 40, the formatted buy label stays and the style icon is
        // loaded.
        if (CommonUtils.toInt(data.get("cost")) <= ServiceLocator.getUserProfile().getBalance(this.pointsId)){
            this.closeText.setText(IslandGameController.getLocalizedString("soc_action_take"));
            this.buyIcon.setVisibility(View.GONE);
        }
        else{
            iconName = "pursuit_diamond.png";
            if (options.containsKey("style") && options.get("style").equals("") == false){
                String value = (String)options.get("style");
                iconName = String.format("pursuit_%s.png",value);
            }

            bitmap = ServiceLocator.getAssetLoader().loadBitmap(iconName);
            if (bitmap != null){
                this.buyIcon.setImageBitmap(bitmap);
            }

        }

        Button btnCancel = (Button)this.dialog.findViewById(R.id.but_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        LinearLayout list1 = (LinearLayout)this.dialog.findViewById(R.id.linearLayout1);
        // Must be a non-null list; each entry becomes one cell in the given order.
        ArrayList<HashMap<String,Object>> resources = (ArrayList<HashMap<String,Object>>)data.get("resources");
        for (HashMap<String,Object> resEntry : resources){
            list1.addView(createResourceCell(resEntry));
        }

        this.dialog.show();

        // Registered only after show(); removed again on dismiss.
        updateListener = new EventListener("ActionUpdateChestPursuitPackWindow") {
            @Override
            public void onEvent(Object data, Object extra) {
                updateBuyButton();
            }
        };
        EventBus.getInstance().addListener(updateListener);
    }

    /**
     * Builds one reward cell. The type comes from "type", or from the resource manager, or is
     * inferred when that gives "none": "money1", "money2" and "xp" become stat; "name_3" becomes
     * blueprint_part because the text after the last underscore parses as an int; an id with an
     * underscore but no numeric suffix keeps "none"; an id without an underscore becomes
     * blueprint.
     */
    private View createResourceCell(HashMap<String, Object> data) {
        final ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        final int count = CommonUtils.toInt(data.get("count"));
        String name = (String) data.get("id");
        String resType = (String) data.get("type");
        if (resType == null) {
            resType = resourceManager.getType(name);
        }

        // untyped ids are stats, blueprint parts ("name_N") or whole blueprints
        String type;
        if (resType == "none") {
            if (name.equals("money1") || name.equals("money2") || name.equals("xp")) {
                type = "stat";
            } else if (name.contains("_")) {
                int index = name.lastIndexOf("_");
                try {
                    String partNumStr = name.substring(index+1);
                    Integer.parseInt(partNumStr);
                    type = "blueprint_part";
                } catch (Exception e) {
                    type = resType;
                    e.printStackTrace();
                }
            } else {
                type = "blueprint";
            }
        } else {
            type = resType;
        }

        RelativeLayout layout = (RelativeLayout) ((LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext().getSystemService("layout_inflater")).inflate(
                R.layout.donat_pursuit_chestbutton, null, false);

        ImageView imageViewA = (ImageView) layout.findViewById(R.id.imageView3);
        String label = "";
        Bitmap bitmap = null;
        int par = 0;
        if (type != null) {
            // A blueprint part is split by the blueprint manager into the base name and part
            // number, which drive its icon and description. A whole blueprint uses its title and
            // an icon without a part number.
            if (type.contains("blueprint")) {
                BlueprintManager bpManager = ServiceLocator.getUserProfile().getBlueprintManager();
                if (type.equals("blueprint_part")) {
                    BlueprintEntry bpEntry = bpManager.parseBlueprintItem(name);
                    par = bpEntry.getNumber();
                    name = bpEntry.getBlueprintName();
                    bitmap = bpManager.createBlueprintIcon(name, String.valueOf(par), false, false);
                    label = bpManager.getBlueprintDescription(name, par);
                } else {
                    bitmap = bpManager.createBlueprintIcon(name, null, false, false);
                    label = bpManager.getBlueprintTitle(name);
                }
            } else if (type.equals("building")) {
                label = IslandGameController.getLocalizedString(name);
                try {
                    // A missing building icon stream is caught as NullPointerException, leaving
                    // the bitmap null.
                    bitmap = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(name));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                String iconName;
                // Stats use the "big_<id>.png" icon and a localized label. Every other type,
                // including "none", uses the resource manager's title and an icon under "icons/".
                if (type.equals("stat")) {
                    label = IslandGameController.getLocalizedString(name);
                    iconName = "big_" + name + ".png";
                } else {
                    label = resourceManager.getResourceTitle(name);
                    iconName = "icons/" + resourceManager.getDiscountIconPath(name);
                }

                bitmap = ServiceLocator.getAssetLoader().loadBitmap(iconName);
            }
        }

        imageViewA.setImageBitmap(bitmap);

        TextView textView = (TextView) layout.findViewById(R.id.TextView1);
        textView.setText(label);

        TextView textViewA2 = (TextView) layout.findViewById(R.id.textView2);
        // Stat counts show bare ("500"), while items get the localized pieces suffix ("3
        // pcs"-style). Both are drawn in the same green.
        if (type.equals("stat")) {
            textViewA2.setText(String.valueOf(count));
        } else {
            textViewA2.setText(String.valueOf(count) + " " + IslandGameController.getLocalizedStringById(R.string.soc_pcsText));
        }
        textViewA2.setTextColor(Color.parseColor("#006400"));

        ImageView infoImageView = (ImageView) layout.findViewById(R.id.imageView2);

        final String iName = name;
        final String typeName = type;
        final int part = par;
        // Routes a click to the matching info window by resolved type. A "cert" whose id starts
        // with "build_" drops those six characters, so "build_farm" opens the building info for
        // "farm".
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View arg0) {
                if (typeName != null) {
                    if (typeName.equals("blueprint")) {
                        BlueprintWindow.show(iName, count);
                    } else if (typeName.equals("blueprint_part")) {
                        BlueprintWindow.show(iName, part, count);
                    } else if (typeName.equals("cert")) {
                        if (iName.startsWith("build_")) {
                            BuildingInfoWindow.show(iName.substring(6), true, true);
                        } else {
                            WindowUtils.showItemInfo(iName);
                        }
                    } else if (typeName.equals("building")) {
                        BuildingInfoWindow.show(iName, true, true);
                    } else if (typeName.equals("chest_bonus")) {
                        WindowUtils.showChestBonusDialog(iName, null, null, 3);
                    } else {
                        WindowUtils.showItemInfo(iName);
                    }
                }
            }
        };

        if (type != null) {
            // Stats get no info window: the info icon is hidden and the listener is nulled, so a
            // null listener is also set on the main image.
            if (type.equals("stat")) {
                infoImageView.setVisibility(View.INVISIBLE);
                listener = null;
            } else {
                infoImageView.setVisibility(View.VISIBLE);
            }
        }

        if (listener != null) {
            infoImageView.setOnClickListener(listener);
        }
        imageViewA.setOnClickListener(listener);

        return layout;
    }

    /**
     * The dismiss listener unregisters the update listener and clears dialogShowing.
     */
    public void closeDialog(){
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
    }

    /**
     * trySpend is given the negated cost and only decides which branch runs; the balance itself is
     * changed later in the Yes callback, through addBalance with the same negative cost.
     */
    private void tryBuy(final HashMap<String,Object>data,final HashMap<String,Object>options){
        int cost = Integer.valueOf(String.valueOf(data.get("cost")));
        if (ServiceLocator.getUserProfile().trySpend(-cost,this.pointsId)){
            purchasing = true;
            String title = (String)this.data.get("title");
            String template;
            // The event may override the confirmation template under this exact key; either
            // template is formatted with the cost and then the points name.
            if (options.containsKey("getChestPusuitWarningTextFormat")){
                template = (String)options.get("getChestPusuitWarningTextFormat");
            }
            else
            {
                template = IslandGameController.getLocalizedString("tryBuyChestPursuit2");
            }
            String pointsName = (String)options.get("points_name_2");
            String message = String.format(template,cost,pointsName);
            String yesTitle = IslandGameController.getLocalizedString("buttonYesText");
            String noTitle = IslandGameController.getLocalizedString("buttonNoText");
            final int reqCost = cost;
            MessageDialog.show(title,message,yesTitle,new MessageDialog.Callback() {
                    @Override
                    public void onAction() {
                        // Order on confirmation: deduct the cost, collect every reward, play the
                        // sound, dismiss, notify "NotifyChestPursuitPackBought" with the numeric
                        // id, points id and optional style, log the purchase, then show the bought
                        // message.
                        ServiceLocator.getUserProfile().addBalance(-reqCost,pointsId);

                        ArrayList<HashMap<String,Object>> rewards = (ArrayList<HashMap<String,Object>>)data.get("resources");
                        for (HashMap<String,Object> reward : rewards){
                            ServiceLocator.getUserProfile().collectReward(reward);
                        }

                        SoundManager.playEffect(R.raw.click_to_collect_profit);
                        dialog.dismiss();

                        HashMap<String,Object>bData = new HashMap<String,Object>();
                        // "id" must be a numeric string, because Integer.valueOf is given a String
                        // cast.
                        bData.put("id",Integer.valueOf((String) data.get("id")));
                        bData.put("points_id",options.get("points_id"));
                        if (options.containsKey("style")){
                            bData.put("style",options.get("style"));
                        }
                        EventBus.getInstance().notifyListeners("NotifyChestPursuitPackBought",null,bData);

                        // Whole seconds since the event was activated; an activation 90,500 ms ago
                        // logs 90.
                        long time = (System.currentTimeMillis() - chestPursuit.getActivationTime())/1000;
                        EventLogger.getInstance().logEvent("event_chestpursuit_chest_bought", "id", (String)data.get("id"), "points_id", (String)options.get("points_id"), "time", time);
                        showBoughtMessage();
                    }
                }, noTitle, new MessageDialog.Callback() {
                @Override
                public void onAction() {
                    purchasing = false;
                }
            }, new MessageDialog.Callback() {
                @Override
                public void onAction() {
                    purchasing = false;
                }
            }
            );
        }
        else{
            // Not enough points: the alert's main button opens the points purchase dialog for the
            // shortfall. The balance is read again when it is clicked, so a cost of 50 against a
            // balance of 35 asks for 15.
            String title = IslandGameController.getLocalizedString("cantBuyChestPursuitTitle");
            String message = this.notEnoughPointsAlert;
            String okTitle = IslandGameController.getLocalizedString("buttonCloseText");

            String toPointStore = IslandGameController.getLocalizedString("purchasePointsBuy");
            final int reqCost = cost;
            MessageDialog.show(title,message,toPointStore ,new MessageDialog.Callback() {
                    @Override
                    public void onAction() {
                        int balance = ServiceLocator.getUserProfile().getBalance(pointsId);
                        int need = reqCost - balance;
                        PursuitPointsDialog.show(need,reqCost,chestPursuit);
                    }
                }, okTitle, null, null);
        }
    }
    /**
     * Clears purchasing for the next pack. The warehouse button also fires
     * "ActionCloseChestPursuit", which closes any open ChestPursuitBuildingsDialog before opening
     * the warehouse with argument 2.
     */
    private void showBoughtMessage() {
        purchasing = false;
        Activity activity = org.cocos2d.h.c.h().b();
        String title = activity.getString(R.string.resourcesBuyingTitle);
        String message = activity.getString(R.string.scrollBoughtText);
        String yes = activity.getString(R.string.toWarehouse);

        MessageDialog.show(title, message, null, null, yes, new MessageDialog.Callback() {
                @Override
                public void onAction() {
                    EventBus.getInstance().notifyListeners("ActionCloseChestPursuit",null,null);
                    WarehouseDialog.show(Integer.valueOf(2));
                }
            }, null);
    }

    /**
     * Called from the bus when the balance may have changed; runs in a Runnable posted through
     * org.cocos2d.h.c.h().f(). It uses the buy_for_text string, not the open-button string from
     * construction, then applies the same cost-versus-balance check.
     */
    public void updateBuyButton(){
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                String btnText = String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text),Integer.valueOf(String.valueOf(data.get("cost"))));
                closeText.setText(btnText);

                if (Integer.valueOf(String.valueOf(data.get("cost"))) <= ServiceLocator.getUserProfile().getBalance(pointsId)){
                    closeText.setText(IslandGameController.getLocalizedString("soc_action_take"));
                    buyIcon.setVisibility(View.GONE);
                }
                else{
                    if (iconName == null){
                        iconName = "pursuit_diamond.png";
                    }
                    Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(iconName);
                    if (bitmap != null){
                        buyIcon.setImageBitmap(bitmap);
                    }
                }
            }
        });

    }
}
