/*
 * Shows a dialog offering a pack: its title, text, icon and reward rows come from a HashMap. The
 * take button compares the player's count of the resource named packId with the pack's "cost". If
 * there is enough, it grants every reward, dismisses the dialog, broadcasts a bought event and
 * shows a confirmation. Otherwise it shows a warning that leads to the bank. Two static flags are
 * shared by all instances: one stops a second window being queued while one is pending or open,
 * and one stops repeated take clicks; the dismiss listener clears both.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class DonatPursuitPackWindow {
    /**
     * Dismissing this dialog, whether by take, cancel, the bank callback or any other route, runs
     * the listener that clears both static flags.
     */
    private Dialog dialog;
    /**
     * Holds the constructor's map; takePack reads "cost" from it and "resources" and "id" from its
     * data argument, which is the same map here.
     */
    private HashMap<String, Object> packData;
    /**
     * The take button, kept as a field so refreshCloseButton can reset its text later.
     */
    Button closeButton;
    /**
     * Set in showOnce before the window is built and cleared only on dismiss, so any showOnce call
     * in between is ignored.
     */
    private static boolean windowOpening = false;
    /**
     * True from the first take click until dismissal or the warning's retry callback, so rapid
     * taps cannot grant the rewards twice.
     */
    private static boolean actionInProgress = false;
    private EventListener updateListener;

    public static void showOnce(final HashMap<String, Object> data, final String packId, final String iconPath) {
        if (!windowOpening)
        {
            windowOpening = true;
            // Construction runs inside a posted Runnable, so the flag is already true before the
            // window exists and a second call is dropped.
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new DonatPursuitPackWindow(data, packId, iconPath);
                }
            });
        }
    }

    /**
     * Expects data to hold "title" and "text" strings, a "resources" list of maps (iterated
     * without a null check), and "cost" and "id" read later by takePack.
     */
    public DonatPursuitPackWindow(final HashMap<String, Object> data, final String packId, final String iconPath) {

        packData = data;

        Activity activity = c.h().b();

        dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.donat_pursuit_pack_view);

        // The reset itself is posted as a Runnable, so the flags become false a little after
        // dismiss() returns, not during it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.h().f().a(new Runnable(){
                    public void run(){
                        windowOpening = false;
                        actionInProgress = false;
                    }
                });
            }
        });

        TextView titleText = (TextView) dialog.findViewById(R.id.textView1);
        titleText.setText((String) data.get("title"));

        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView1);
        // A null bitmap leaves the image view with whatever the layout sets.
        Bitmap bitmap = ServiceLocator.getAssetLoader().getBitmap(iconPath);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);

        TextView desc = (TextView) dialog.findViewById(R.id.textView2);
        desc.setText((String) data.get("text"));

        closeButton = (Button) dialog.findViewById(R.id.btn_close);
        closeButton.setText(IslandGameController.getLocalizedString("soc_action_take"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a take succeeds, the flag is left true; the dismiss listener clears it.
                if(!actionInProgress)
                {
                    actionInProgress = true;
                    takePack(data, packId);
                }
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.but_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        LinearLayout resourseContainer = (LinearLayout) dialog.findViewById(R.id.linearLayout1);

        // Each reward map becomes one row built by buildResourceView, in list order.
        ArrayList<HashMap<String, Object>> packResources = (ArrayList<HashMap<String, Object>>)data.get("resources");
        for (HashMap map : packResources) {
            resourseContainer.addView(buildResourceView(map));
        }

        dialog.show();

        // Any "ActionUpdateDonatPursuitPackWindow" event resets the take button's text.
        updateListener = new EventListener("ActionUpdateDonatPursuitPackWindow") {
            @Override
            public void onEvent(Object sender, Object param) {
                refreshCloseButton();
            }
        };
        EventBus.getInstance().addListener(updateListener);
    }

    /**
     * Builds one reward row: "type" picks the icon source, the label and what a tap opens, while
     * "count" fills the amount text. For example, type "stat", id "energy" and count 5 load
     * "big_energy.png" and show "5" with no pieces suffix.
     */
    private View buildResourceView(HashMap<String, Object> map) {

        final int count = CommonUtils.toInt(map.get("count"));
        final String id = (String)map.get("id");
        final String type = (String)map.get("type");

        Activity activity = c.h().b();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout newRsurseButton = (RelativeLayout) inflater.inflate(R.layout.donat_pursuit_chestbutton, null, false);

        final ImageView imageView3 = (ImageView) newRsurseButton.findViewById(R.id.imageView3);

        Bitmap bitmap = null;
        String text = null;
        // array so the click listener can read the part number
        final int[] partNumber = {0};

        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        // A null type leaves the bitmap and label null and attaches no tap handler.
        if(type != null){
            // contains matches both "blueprint" and "blueprint_part"; any blueprint type other
            // than the part goes to the whole-blueprint branch.
            if(type.contains("blueprint")){
                BlueprintManager bManager = ServiceLocator.getUserProfile().getBlueprintManager();
                if(type.equals("blueprint_part")) {
                    // For a part, id names the part entry, and the blueprint id and part number
                    // are read from that entry.
                    BlueprintEntry bEntry = bManager.getBlueprintPart(id);
                    partNumber[0] = bEntry.getPartNumber();
                    final String partKey = bEntry.getBlueprintId();
                    bitmap = bManager.getBlueprintBitmap(partKey,String.valueOf(partNumber[0]), false, false);
                    text =  bManager.getPartName(partKey, partNumber[0]);
                } else {
                    bitmap = bManager.getBlueprintBitmap(id,null, false, false);
                    text = bManager.getBlueprintName(id);
                }
            }else if(type.equals("building")){
                text = IslandGameController.getLocalizedString(id);
                // A NullPointerException while loading the icon is only logged, so bitmap stays
                // null and the row still shows its label.
                try {
                    InputStream istr = ResourceHelper.getIconStream(id);
                    bitmap=BitmapFactory.decodeStream(istr);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }else{
                String resourceFile = "";
                // Stat icons use a "big_" file at the asset root; other resources use the icon
                // name the ResourceManager gives, under "icons/".
                if(type.equals("stat")){
                    resourceFile = "big_" + id + ".png";
                    text = IslandGameController.getLocalizedString(id);
                }else {
                    text = resourceManager.getResourceName(id);
                    resourceFile = "icons/" + resourceManager.getResourceIcon(id);
                }
                bitmap = ServiceLocator.getAssetLoader().getBitmap(resourceFile);
            }
        }

        imageView3.setImageBitmap(bitmap);

        TextView titleText = (TextView) newRsurseButton.findViewById(R.id.TextView1);
        titleText.setText(text);

        // A zero count leaves the amount view at its layout default. For example, count 3 of an
        // ordinary resource shows "3" followed by the localized pieces word.
        if (count != 0) {
            TextView amoutText = (TextView) newRsurseButton.findViewById(R.id.textView2);
            if(!"stat".equals(type))
                amoutText.setText(String.valueOf(count) +" "+ IslandGameController.getLocalizedStringById(R.string.soc_pcsText));
            else
                amoutText.setText(String.valueOf(count));
        }

        ImageView arrowImageView = (ImageView) newRsurseButton.findViewById(R.id.imageView2);
        View.OnClickListener ocl = null;
        // Chooses what tapping the row opens; "chest_bonus" sets a handler but leaves the arrow's
        // visibility as the layout has it.
        if(type != null) {
            if (type.contains("blueprint")) {
                arrowImageView.setVisibility(View.VISIBLE);
                ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The part variant passes the part number captured in partNumber when the
                        // row was built.
                        if(type.equals("blueprint"))
                            BlueprintWindow.show(id,count,true);
                        else if(type.equals("blueprint_part"))
                            BlueprintWindow.show(id, partNumber[0],count, true);
                    }
                };
            } else if (type.equals("stat")) {
                arrowImageView.setVisibility(View.INVISIBLE);
            } else if(type.equals("building")){
                arrowImageView.setVisibility(View.VISIBLE);
                ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuildingInfoWindow.show(id,true,true);
                    }
                };
            } else if(type.equals("cert")){
                arrowImageView.setVisibility(View.VISIBLE);
                ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // strip the "build_" prefix
                        if(id.startsWith("build_")){
                            // 6 is the length of "build_", so "build_tower" opens the building
                            // info for "tower".
                            BuildingInfoWindow.show(id.substring(6),true,true);
                        }else
                        WindowUtils.showItemInfo(id);
                    }
                };
            } else if(type.equals("chest_bonus")) {
                ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showChestBonusDialog(id,null,null,3);
                    }
                };
            } else {
                arrowImageView.setVisibility(View.VISIBLE);
                ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(id);
                    }
                };
            }
        }

        // The arrow and the icon share one handler; stat rows get none, so neither responds.
        if(ocl != null){
            arrowImageView.setOnClickListener(ocl);
            imageView3.setOnClickListener(ocl);
        }

        return newRsurseButton;
    }

    /**
     * Dismissal fires the listener that re-enables showOnce and the take button.
     */
    public void close() {
        dialog.dismiss();
    }

    /**
     * Compares the player's count of resource packId with the pack's cost: with cost 50, a count
     * of 40 shows the warning and a count of 60 grants every reward map through addReward. Nothing
     * here subtracts the cost.
     */
    private void takePack(HashMap<String, Object> data, String packId){
        int amount = CommonUtils.toInt(packData.get("cost"));
        if(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(packId) >= amount){
            ArrayList<HashMap<String, Object>> packResources = (ArrayList<HashMap<String, Object>>)data.get("resources");
            for (HashMap map : packResources) {
                ServiceLocator.getUserProfile().addReward(map);
            }

            SoundManager.playEffect(R.raw.click_to_collect_profit);
            // Dismissed before the event and confirmation, so the confirmation appears without
            // this window behind it.
            this.dialog.dismiss();

            HashMap param = new HashMap();
            // Listeners receive the pack id as an int under "id".
            param.put("id",CommonUtils.toInt(data.get("id")));
            EventBus.getInstance().notifyListeners("NotifyDonatPursuitPackBought", null, param);

            showBoughtDialog();

        } else {
            // The callback given with the bank label selects piastres and closes this window; the
            // last callback only clears actionInProgress, so the take button works again while
            // this window stays open.
            MessageDialog.show(
                IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                IslandGameController.getLocalizedStringById(R.string.cantTakeDonateChestAlert),
                IslandGameController.getLocalizedStringById(R.string.toBankButton),
                new MessageDialog.Callback() {
                    @Override
                    public void onAction() {
                        MoneyTypeActions.selectPiastres();
                        close();
                    }
                },
                null,
                null,
                new MessageDialog.Callback() {
                    @Override
                    public void onAction() {
                        actionInProgress = false;
                    }
                });
        }
    }

    /**
     * Confirms the purchase; its warehouse action broadcasts "ActionCloseDonatPursuit" before
     * opening the warehouse dialog with 2.
     */
    private void showBoughtDialog() {
        Activity activity = c.h().b();
        String title = activity.getString(R.string.resourcesBuyingTitle);
        String text =  activity.getString(R.string.scrollBoughtText);

        MessageDialog.show(
                title,
                text,
                null,
                null,
                activity.getString(R.string.toWarehouse),
                new MessageDialog.Callback() {
                    @Override
                    public void onAction() {
                        EventBus.getInstance().notifyListeners("ActionCloseDonatPursuit", null, null);
                        WarehouseDialog.show(Integer.valueOf(2));
                    }
                },
                null);

    }

    /**
     * Called from the update event; the text change is posted as a Runnable rather than applied
     * directly.
     */
    public void refreshCloseButton(){
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                closeButton.setText(IslandGameController.getLocalizedString("soc_action_take"));
            }
        });
    }
}
