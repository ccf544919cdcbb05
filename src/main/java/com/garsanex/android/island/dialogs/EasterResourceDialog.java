/*
 * Runs an exchange dialog for a BubbleCreature: the "asks" rows in data list the costs, and the
 * "gives" entry names the drop and its amount. show guards against duplicates with a static flag
 * and builds the dialog inside a posted Runnable. The first button checks every cost with
 * canPayAll, takes them with deductCosts, adds the drop and shows it at the creature. The second
 * button spends 5 energy instead, and both paths call completion. Each cost row is built by
 * createResourceCell, which may open BuySliderDialog through requestResource; confirming a
 * purchase rebuilds the rows through populateResources so the counts refresh.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.building2.BubbleCreature;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class EasterResourceDialog {

    /**
     * Set before posting and cleared only by the dismiss listener, so every way of closing the
     * dialog, including closeButton, re-enables show.
     */
    static private boolean isShowing = false;

    private Dialog dialog;
    private ArrayList<HashMap<String, Object>> rows;


    public interface CompletionCallback {
        void onComplete();
    }

    public static void show(final BubbleCreature creature, final HashMap<String, Object> data, final CompletionCallback completion) {
        if (!isShowing) {
            isShowing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new EasterResourceDialog(creature, data, completion);
                }
            });
        }
    }

    private EasterResourceDialog(final BubbleCreature creature, final HashMap<String, Object> data, final CompletionCallback completion) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.easte15_stage3_view);

        final String dropName = String.valueOf(((HashMap)data.get("gives")).get("mDropName"));
        final int amount = CommonUtils.toInt(((HashMap) data.get("gives")).get("mAmount"));
        // Each row is a map with mType (money1, money2 or resource), mDropName and mAmount.
        rows = (ArrayList<HashMap<String, Object>>) data.get("asks");

        // An icon loading failure is caught, so the dialog still opens without the reward image.
        try {
            ImageView icon = (ImageView)dialog.findViewById(R.id.giveResourceImage);
            icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getResourceManager().getDropIcon(dropName)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        populateResources();

        Button firstButton = (Button)dialog.findViewById(R.id.btn_first);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All costs are checked before any is taken, so a shortfall never leaves a partial
                // deduction.
                if (canPayAll()) {
                    deductCosts();
                    ServiceLocator.getUserProfile().getResourceManager().addResource(dropName, (long)amount);
                    dialog.dismiss();

                    ServiceLocator.getMapController().showDrop(amount, "resource", dropName, creature.getPosition());
                    completion.onComplete();
                } else {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedStringById(R.string.easter15_stage3_alert_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                }
            }
        });

        Button secondButton = (Button)dialog.findViewById(R.id.btn_second);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This path takes 5 energy, deducts no costs and grants no drop, yet completion
                // still runs.
                if(ServiceLocator.getUserProfile().canChangeEnergy(-5)) {
                    ServiceLocator.getUserProfile().changeEnergy(-5);
                    dialog.dismiss();

                    completion.onComplete();
                } else {
                    WindowUtils.showNotEnoughEnergy();
                }
            }
        });

        // Only dismisses the dialog, so completion is not called and the guard is reset by the
        // dismiss listener.
        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isShowing = false;
            }
        });
        dialog.show();
    }


    private void populateResources() {
        if (rows != null) {
            LinearLayout resourcesLayout = (LinearLayout)dialog.findViewById(R.id.resourcesLayout);
            // Old cells are removed first, so repeated calls after a purchase replace the rows
            // instead of appending to them.
            resourcesLayout.removeAllViews();
            for (HashMap<String, Object> request: rows) {
                View cell = createResourceCell(request);
                resourcesLayout.addView(cell);
            }
        }
    }

    private View createResourceCell(HashMap<String, Object> request) {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View resourceCell = inflater.inflate(R.layout.easter15_stage3_res_cell, null, false);

        ImageView iconView = (ImageView) resourceCell.findViewById(R.id.imageView3);
        TextView countTextView = (TextView) resourceCell.findViewById(R.id.countTextView);
        Button actionButton = (Button) resourceCell.findViewById(R.id.button1);

        final String dropName = String.valueOf(request.get("mType"));
        final String name = String.valueOf(request.get("mDropName"));
        final int amount = CommonUtils.toInt(request.get("mAmount"));

        // Money rows show only the required amount. Other rows show held/required, for example
        // "3/5", read by mDropName.
        long count = 0;
        if (dropName.equals("money1")) {
            count = ServiceLocator.getUserProfile().getMoney1();
            countTextView.setText(String.valueOf(amount));
        } else if (dropName.equals("money2")) {
            count = ServiceLocator.getUserProfile().getMoney2();
            countTextView.setText(String.valueOf(amount));
        } else {
            if (name != null) {
                count = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name);
            }
            countTextView.setText(count + "/" + amount);
        }

        // The count is green when the player holds enough and red otherwise; with 3 held and 5
        // required it is red.
        if (amount <= count)
            countTextView.setTextColor(Color.parseColor("#30D451"));
        else
            countTextView.setTextColor(Color.parseColor("#ec3a36"));

        // An item with neither price cannot be bought, so the buy button is hidden and a tap only
        // shows item info, when info exists.
        if ((GameConfig.getItemSecondaryPrice(name) <= 0) && (GameConfig.getItemPrimaryPrice(name) <= 0)) {
            if (ServiceLocator.getUserProfile().getResourceManager().hasResourceInfo(name)) {
                resourceCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowUtils.showItemInfo(name);
                    }
                });
            }
            actionButton.setVisibility(View.GONE);
        } else {
            // The buy button is shown only while the held count is below the required amount.
            if (amount <= ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name)) {
                actionButton.setVisibility(View.GONE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The count is read again at click time because purchases may change it after
                    // the cell was built. For example, needing 5 while holding 3 requests 2.
                    if (amount <= ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name)) {
                        WindowUtils.showItemInfo(name);
                    } else {
                        requestResource(name, amount - (int)ServiceLocator.getUserProfile().getResourceManager().getResourceCount(name));
                    }
                }
            };

            actionButton.setOnClickListener(listener);
            // The same listener serves the button and the whole cell.
            resourceCell.setOnClickListener(listener);
        }


        try {
            Bitmap bitmap = null;
            if (dropName.equals("money1")) {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("big_money1.png");
            } else if (dropName.equals("money2")) {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("big_money2.png");
            } else if (name != null) {
                bitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getResourceManager().getResourceIcon(name));
            }
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
            }
        } catch (Exception ex) {
            // The failing name is logged, and the cell is returned without an icon.
            Log.e("", "name:" + name);
            ex.printStackTrace();
        }
        return resourceCell;
    }


    private void requestResource(final String resource, final int amount) {
        int primaryPrice = GameConfig.getItemPrimaryPrice(resource);
        int secondaryPrice = GameConfig.getItemSecondaryPrice(resource);
        // priceType 2 with a converted secondary price is the default. An item with only a primary
        // price gets priceType 1, and that primary price is passed in the secondaryPrice slot. An
        // item with no price passes 0 and keeps itemPrice 100.
        int priceType = 2;
        int itemPrice = 100;

        if (secondaryPrice > 0) {
            itemPrice = ServiceLocator.getUserProfile().getResourceManager().convertSecondaryPrice(secondaryPrice);
        } else if (primaryPrice > 0) {
            priceType = 1;
            itemPrice = ServiceLocator.getUserProfile().getResourceManager().convertPrimaryPrice(primaryPrice);
            secondaryPrice = primaryPrice;
        } else {
            secondaryPrice = 0;
        }

        BuySliderDialog.showWithParams(resource, secondaryPrice, amount, itemPrice, priceType, null, new BuySliderDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Rebuilds every cell so counts, colours and buy buttons reflect the purchase.
                populateResources();
            }
        }, null);
    }

    private boolean canPayAll() {
        // With no rows the exchange cannot be paid, so the first button shows the warning.
        if (rows == null) {
            return false;
        }

        for (HashMap<String, Object> request: rows) {
            String id = String.valueOf(request.get("mType"));
            String resource = String.valueOf(request.get("mDropName"));
            int amount = CommonUtils.toInt(request.get("mAmount"));

            if (id.equals("money1")) {
                if (ServiceLocator.getUserProfile().getMoney1() < amount)
                    return false;
            } else if (id.equals("money2")) {
                if (ServiceLocator.getUserProfile().getMoney2() < amount)
                    return false;
            } else if (id.equals("resource")) {
                if (!ServiceLocator.getUserProfile().getResourceManager().hasResource(resource, amount))
                    return false;
            }
        }
        return true;
    }

    private void deductCosts() {
        if (rows == null) {
            return;
        }

        for (HashMap<String, Object> request: rows) {
            String id = String.valueOf(request.get("mType"));
            String resource = String.valueOf(request.get("mDropName"));
            int amount = CommonUtils.toInt(request.get("mAmount"));

            if (id.equals("money1")) {
                ServiceLocator.getUserProfile().changeMoney1(-amount);
            } else if (id.equals("money2")) {
                ServiceLocator.getUserProfile().changeMoney2(-amount);
            } else if (id.equals("resource")) {
                // A resource is taken by adding a negative amount, mirroring the hasResource check
                // in canPayAll.
                ServiceLocator.getUserProfile().getResourceManager().addResource(resource, -amount);
            }
        }
    }

}
