/*
 * Shows the entry window for a match-3 minigame described in GameConfig. The top row shows
 * bonus-cell icons, the bottom row shows entry costs (resources plus energy), and a play button
 * charges those costs and launches the scene. showEnterWindow reads the minigame entry by name
 * under the static showing flag and builds the dialog inside a runnable. The instance registers a
 * NotifyUpdateWindows listener that rebuilds buttons and rows, and onDismissed removes that
 * listener and clears the flag. payForEntry checks energy first, then each resource, and deducts
 * nothing unless all checks pass.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.minigame.MinigameScene;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class Match3EnterDialog {

    /**
     * Each map holds a "name" and a "count". The list drives both the bottom row display and the
     * payment.
     */
    private ArrayList<HashMap<String, Object>> bottomResources;

    private Dialog dialog;
    private EventListener updateListener;

    /**
     * Set true in showEnterWindow before any config lookup, and false only in onDismissed.
     */
    private static volatile boolean showing = false;

    /**
     * Bonus cell names, shown as icons without counts.
     */
    private ArrayList<String> topResources;

    /**
     * Energy deducted on entry. When it is zero or less, no energy check is made and no energy
     * cell is shown.
     */
    private int energyCost;

    public static void showEnterWindow(final String name) {
        if(showing)
            return;

        showing = true;

        // Expects the minigame entry to contain a "window" map whose "enterWindow" map has "text"
        // and "title" keys. Everything is read before the runnable, so the runnable only captures
        // final values.
        final HashMap minigameDesc = (HashMap) GameConfig.getInstance().getMinigame().get(name);
        HashMap<String, HashMap> windowDescr = (HashMap) minigameDesc.get("window");
        final HashMap<String, String> infoWindowDesc = windowDescr.get("enterWindow");
        final String text = IslandGameController.getLocalizedString(infoWindowDesc.get("text"));
        final String title = IslandGameController.getLocalizedString(infoWindowDesc.get("title"));
        final int energy = CommonUtils.toInt(minigameDesc.get("energy"));
        final ArrayList<String> bonusCellsNames = (ArrayList)minigameDesc.get("bonusCellsNames");
        final ArrayList<HashMap<String, Object>> enterResources = (ArrayList)minigameDesc.get("enterResources");

        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new Match3EnterDialog(name, energy,bonusCellsNames,enterResources, text, title);
            }
        });
    }

    /**
     * topResources is filled from "bonusCellsNames" and bottomResources from "enterResources". The
     * constructor localizes the title and text it receives.
     */
    public Match3EnterDialog(String key, int energyCost, ArrayList<String> topResources, ArrayList<HashMap<String, Object>> bottomResources, String mainText, String titleText) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.match3_enter_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });

        this.energyCost = energyCost;
        this.bottomResources = bottomResources;
        this.topResources = topResources;

        TextView title =  (TextView) dialog.findViewById(R.id.title);
        title.setText(IslandGameController.getLocalizedString(titleText));

        TextView text =   (TextView) dialog.findViewById(R.id.mainText);
        String locText = IslandGameController.getLocalizedString(mainText);
        text.setText(locText);
        setupButtons();
        refreshResources();

        // The listener is created after the first fill. Each event re-runs setupButtons, which
        // replaces the click listeners, and refreshResources, which rebuilds both rows.
        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object sender, Object param) {
                setupButtons();
                refreshResources();
            }
        };
        com.garsanex.android.common.EventBus.getInstance().addListener(updateListener);

        dialog.show();
    }

    /**
     * Both rows are cleared and refilled. The energy cell is appended last, to the bottom row
     * only, and only when energyCost is positive.
     */
    private void refreshResources() {
        LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.topResourcesLinear);
        ll.removeAllViews();

        for(String name: topResources) {
            ll.addView( createTopResourceCell(name) );
        }

        ll = (LinearLayout) dialog.findViewById(R.id.bottomResourcesLinear);
        ll.removeAllViews();

        for(HashMap<String, Object> resourceDescr: bottomResources) {
            ll.addView( createBottomResourceCell((String) resourceDescr.get("name"), CommonUtils.toInt(resourceDescr.get("count")) ) );
        }

        if( energyCost > 0 ) {
            ll.addView( createBottomResourceCell("energy", energyCost) );
        }

    }

    /* return true if user can play*/
    private boolean payForEntry() {
        // The energy check runs first. On failure, it shows the not-enough-energy window and
        // returns before any resource is examined.
        if(energyCost > 0 && !ServiceLocator.getUserProfile().canChangeEnergy(-energyCost)) {
            WindowUtils.showNotEnoughEnergy();
            return false;
        }

        boolean haveEnough = true;
        String missingResource = "";
        int missingResourceQuantity = 0;
        // If several resources fall short, the last one in list order is the one offered for
        // purchase.
        for(HashMap<String, Object> resourceDescr: bottomResources) {
            int quantity = CommonUtils.toInt(resourceDescr.get("count"));
            String name = (String) resourceDescr.get("name");

            if(!ServiceLocator.getUserProfile().getResourceManager().hasResourceCount(name, quantity)) {
                haveEnough = false;
                missingResourceQuantity = (int) quantity;
                missingResource = name;
            }
        }

        if( !haveEnough ) {
            // Example: needing 10 shells while holding 4 gives a shortfall of 6, capped by
            // getRollDurationShort of that resource's secondary price and passed as both limits.
            int shortfall = missingResourceQuantity - (int) ServiceLocator.getUserProfile().getResourceManager().getResourceCount(missingResource);
            int price = GameConfig.getItemSecondaryPrice(missingResource);
            int dur = ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(price);
            if(shortfall>dur)
                shortfall=dur;

            ResourceDialogLauncher.showWithLimits(missingResource, price, shortfall, shortfall);
            return false;
        } else {
            // Resources are removed only after the full check has passed, so a refused entry
            // changes nothing.
            for(HashMap<String, Object> resourceDescr: bottomResources) {
                int quantity = CommonUtils.toInt(resourceDescr.get("count"));
                String name = (String) resourceDescr.get("name");

                ServiceLocator.getUserProfile().getResourceManager().removeResource(name, quantity);
            }
        }

        // Energy is deducted last, and the call is made even when energyCost is 0.
        ServiceLocator.getUserProfile().changeEnergy(-energyCost);
        return true;
    }

    private void setupButtons() {

        Button cancelBut =  (Button) dialog.findViewById(R.id.closeButton);
        cancelBut.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btn_first =  (Button) dialog.findViewById(R.id.btn_first);
        btn_first.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The window is dismissed before the scene launch is handed, as a runnable, to
                // c.h().f().a.
                if( payForEntry() ) {
                    dialog.dismiss();
                    c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            MinigameScene.launch("match3");
                        }
                    });
                }
            }
        });

        // The icons on both buttons are hidden, and the labels are set to the play and cancel
        // strings.
        ImageView img = (ImageView)dialog.findViewById(R.id.imageView2);
        img.setVisibility(View.GONE);
        TextView txt = (TextView) dialog.findViewById(R.id.button1_text);
        txt.setText(IslandGameController.getLocalizedStringById(R.string.buttonPlayGameText));


        Button btn_second =  (Button) dialog.findViewById(R.id.btn_second);
        btn_second.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        img = (ImageView)dialog.findViewById(R.id.btn2Image);
        img.setVisibility(View.GONE);
        txt = (TextView) dialog.findViewById(R.id.button2_text);
        txt.setText(IslandGameController.getLocalizedStringById(R.string.buttonCancelText));
    }

    /**
     * Called from the dismiss listener, so it runs for every way the window closes.
     */
    private void onDismissed() {
        EventBus.getInstance().removeListener(updateListener);
        showing = false;
    }

    /**
     * Inflates a top-row cell with no parent. A failed icon load is printed and the icon left
     * blank.
     */
    private View createTopResourceCell(String resourceName) {
        Context context = c.h().b().getApplicationContext();
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout) layoutInflater.inflate(R.layout.bonus_chests_top_resources_cell, null, false);
        ImageView itemImage = (ImageView) rl.findViewById(R.id.icon);
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        try {
            String path = "icons/"+resourceManager.getResourceIcon(resourceName);
            Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap(path);
            itemImage.setImageBitmap(bm);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rl;
    }

    /**
     * The name "energy" selects a plain variant with the energy drop icon and a bare count. Any
     * other name shows a held/needed panel, plus a buy button when the player is short.
     */
    private View createBottomResourceCell(final String resourceName, final int quantity ) {
        Context context = c.h().b().getApplicationContext();
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout) layoutInflater.inflate(R.layout.match_resource_cell, null, false);
        ImageView itemImage = (ImageView) rl.findViewById(R.id.itemImage);
        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        if( !resourceName.equals("energy") ) {
            try {
                String path = "icons/"+resourceManager.getResourceIcon(resourceName);
                Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap(path);
                itemImage.setImageBitmap(bm);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            TextView textView = (TextView) rl.findViewById(R.id.itemSimpleText);
            textView.setVisibility(View.GONE);

            RelativeLayout panelLayout = (RelativeLayout) rl.findViewById(R.id.panelLayout);
            panelLayout.setVisibility(View.VISIBLE);

            TextView countTextView = (TextView) rl.findViewById(R.id.countTextView);
            final int userResourceQuantity = (int) ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resourceName);

            Button button1 = (Button) rl.findViewById(R.id.button1);
            // Example: holding 2 of 5 turns the count red, and the button opens a purchase for 3,
            // capped like in payForEntry. The held count is read when the cell is built, and the
            // cells are rebuilt on each update event.
            if( quantity > userResourceQuantity ) {
                button1.setVisibility(View.VISIBLE);
                countTextView.setTextColor(Color.argb(255, 220, 20, 60));

                button1.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int shortfall = quantity-userResourceQuantity;
                        int price = GameConfig.getItemSecondaryPrice(resourceName);
                        int dur = ServiceLocator.getUserProfile().getResourceManager().getRollDurationShort(price);
                        if(shortfall>dur)
                            shortfall=dur;

                        ResourceDialogLauncher.showWithLimits(resourceName, price, shortfall, shortfall);
                    }
                });
            } else {
                countTextView.setTextColor(Color.argb(255, 0, 153, 0));
                button1.setVisibility(View.GONE);
            }

            countTextView.setText(String.valueOf(userResourceQuantity)+"/"+String.valueOf(quantity));
        } else {
            try {
                Bitmap bm = ServiceLocator.getAssetLoader().loadBitmap("action_energy_drop.png");
                itemImage.setImageBitmap(bm);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            TextView textView = (TextView) rl.findViewById(R.id.itemSimpleText);
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.valueOf(quantity));

            RelativeLayout panelLayout = (RelativeLayout) rl.findViewById(R.id.panelLayout);
            panelLayout.setVisibility(View.GONE);
        }

        return rl;

    }

}
