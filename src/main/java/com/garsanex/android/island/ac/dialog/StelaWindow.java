/*
 * Shows the stela building's PvP window. open() uses a static flag to block a second open while
 * one is pending or shown, then requests the user's PvP stats. Both result paths post the
 * construction of a StelaWindow, passing either the stat list or null plus an error code. The
 * constructor builds and shows the dialog right away: it loads the avatar images, wires the close,
 * move, upgrade and shop buttons, shows upgrade progress from PvpManager, adds one reward cell per
 * original price name, and either fills stat rows or shows the no-stat panel. Dismissing or
 * cancelling the dialog clears the flag, so open() works again afterwards.
 */
package com.garsanex.android.island.ac.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.building.StelaBuilding;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class StelaWindow {

    /**
     * Owns every view built here; the button listeners reach it through the enclosing instance, so
     * each window closes only its own dialog.
     */
    private Dialog dialog;
    // prevents opening the window again while the stat request is pending or the window is shown
    private static volatile boolean loading = false;

    /**
     * A null userStat selects the no-stat panel, and errorCode is only consulted in that case.
     */
    public StelaWindow(final StelaBuilding building, ArrayList<HashMap<String, Object>> userStat, int errorCode) {
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_stela_view);

        ImageView im = (ImageView) dialog.findViewById(R.id.glassImageView);
        try {
            // A failed image load is only logged, so the view stays empty and the dialog still
            // opens.
            Bitmap bmp = ResourceHelper.loadBitmapFromResource("glassAvatar.png");
            im.setImageBitmap(bmp);
        }
        catch (Exception e) {
            Log.e("PvPStelaWindow", "icon lost");
        }

        im = (ImageView) dialog.findViewById(R.id.avatarImageView);
        try {
            // The file name uses the upgrade level plus one, so level 0 loads
            // "pvp_stela_1_avatar.png"; the level label below uses the same plus one.
            Bitmap bmp = ResourceHelper.loadBitmapFromResource("pvp_stela_"+(building.getUpgradeLevel()+1)+"_avatar.png");
            im.setImageBitmap(bmp);
        }
        catch (Exception e) {
            Log.e("PvPStelaWindow", "icon lost");
        }

        Button but = (Button) dialog.findViewById(R.id.closeButton);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });
        // Both dismiss and cancel clear the flag; if both fire, the result is the same because
        // resetLoading only writes false.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetLoading();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetLoading();
            }
        });

        Button but_relocate = (Button) dialog.findViewById(R.id.moveButton);
        but_relocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the relocation starts, so the hint and the move
                // happen with the window already gone; this button plays no click sound.
                dialog.dismiss();
                IslandScene.getInstance().getCameraController().showHint(IslandGameController.getLocalizedStringById(R.string.relocationHint));
                ServiceLocator.getMapController().getLevelManager().relocate(building);
            }
        });

        but = (Button) dialog.findViewById(R.id.upgradeButton);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                // The window stays open when tryStartUpgrade returns false, so the player can
                // still see the progress.
                if (building.tryStartUpgrade())
                    dialog.dismiss();

            }
        });

        but = (Button) dialog.findViewById(R.id.but_first);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading indicator is shown before the request; the shop is fetched for the
                // building's current upgrade level.
                ServiceLocator.getPvpManager().showLoading();

                ServiceLocator.getPvpManager().requestStelaShop(building.getUpgradeLevel(), new PvpManager.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The result must be a map holding a "data" map; a missing "shop" or
                        // "buyed" key leaves that list empty, so the shop still opens with
                        // whatever is present.
                        HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) result).get("data");
                        ArrayList<HashMap<String, Object>> shopStock = new ArrayList<HashMap<String, Object>>();
                        ArrayList<HashMap<String, Object>> buyedItems = new ArrayList<HashMap<String, Object>>();
                        if (data.containsKey("shop")) {
                            shopStock = (ArrayList<HashMap<String, Object>>)data.get("shop");
                        }
                        if (data.containsKey("buyed")) {
                            buyedItems = (ArrayList<HashMap<String, Object>>)data.get("buyed");
                            // Bought items go to collectImprovementItems before they are merged
                            // into the list shown.
                            ServiceLocator.getPvpManager().collectImprovementItems(buyedItems);
                        }

                        // Shop stock comes first and bought items follow, e.g. 3 shop entries and
                        // 2 bought ones give 5 entries, with the bought ones at indexes 3 and 4.
                        ArrayList<HashMap<String, Object>> stock = new ArrayList<HashMap<String, Object>>();
                        stock.addAll(shopStock);
                        stock.addAll(buyedItems);

                        PvpStelaShopDialog.show(building.getUpgradeLevel(), stock);
                    }

                    @Override
                    public void onFailure() {

                    }
                });

            }
        });

        TextView tv = (TextView) dialog.findViewById(R.id.underAvatarTxt);
        tv.setText(IslandGameController.getLocalizedStringById(R.string.soc_levelText) + " " + (building.getUpgradeLevel() + 1));
        tv = (TextView) dialog.findViewById(R.id.levelText);
        // The label reads points, the localized "from", then cost, e.g. "40 from 100"; the bar
        // uses cost as its max and points as its progress, so it is 40% full.
        int upgradePoints = ServiceLocator.getPvpManager().getUpgradePoints();
        int all = ServiceLocator.getPvpManager().getStelaCost();
        tv.setText(upgradePoints + " " + IslandGameController.getLocalizedStringById(R.string.from) + " " + all);

        ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.upgradesProgress);
        progress.setMax(all);
        progress.setProgress(upgradePoints);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.rewardsLayout);
        // Reward cells keep the order that getOrigPrice returns.
        for (String price_name : building.getOrigPrice()) {
            View v = createRewardCell(price_name);
            layout.addView(v);
        }

        // INVISIBLE rather than GONE keeps the stat panel's space in the layout while the no-stat
        // panel is shown.
        if (userStat == null) {
            dialog.findViewById(R.id.NoStatTextLayout).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.statTextLayout).setVisibility(View.INVISIBLE);

            // Only code 190 swaps in the oops title and the second no-stat text; any other code,
            // including 0, keeps the layout's default texts.
            if (errorCode == 190) {
                ((TextView) dialog.findViewById(R.id.NoStatTopText)).setText(IslandGameController.getLocalizedStringById(R.string.oops_text));
                ((TextView) dialog.findViewById(R.id.NoStatText)).setText(IslandGameController.getLocalizedStringById(R.string.pvp_stela_no_stat_text2));

            }
        }
        else {
            dialog.findViewById(R.id.NoStatTextLayout).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.statTextLayout).setVisibility(View.VISIBLE);

            LinearLayout statTextLayout = (LinearLayout)dialog.findViewById(R.id.statTextLayout);
            fillStats(statTextLayout, userStat);
        }

        // Shown only after every view has been filled.
        dialog.show();
    }

    /**
     * While the flag is set, a call returns at once without sending any request.
     */
    public static void open(final StelaBuilding building) {
        if (!loading) {
            loading = true;
        }
        else
            return;

        String authKey = ServiceLocator.getSocialService().getAuthKey();

        // Both callbacks post the window's construction through the same post call instead of
        // building it inside the callback.
        ServiceLocator.getPvpManager().requestUserStat(authKey, new PvpManager.StatCallback() {
            @Override
            public void onResult(Object result) {

                final HashMap<String, Object> r = (HashMap<String, Object>) result;
                org.cocos2d.h.c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        // A response without "data" is treated as onError(0), which shows the
                        // no-stat panel with its default texts.
                        if (r.containsKey("data")) {
                            ArrayList<HashMap<String, Object>> stat = (ArrayList<HashMap<String, Object>>)r.get("data");
                            new StelaWindow(building, stat, 0);

                        }
                        else {
                            onError(0);
                        }
                    }
                });
            }

            @Override
            public void onError(final int errorCode) {
                org.cocos2d.h.c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        new StelaWindow(building, null, errorCode);
                    }
                });

            }
        });
    }

    /**
     * Clearing first stops repeated calls from stacking rows. Each stat map gives only its first
     * key in HashMap iteration order, e.g. {"rank": 3} yields key "rank" and value "3". An empty
     * list leaves the panel empty.
     */
    private void fillStats(LinearLayout layout, ArrayList<HashMap<String, Object>> stat) {
        layout.removeAllViews();
        for (HashMap<String, Object> info : stat) {
            View cell = createStatCell(String.valueOf(info.keySet().toArray()[0]), String.valueOf(info.get(info.keySet().toArray()[0])));
            layout.addView(cell);
        }
    }

    /**
     * The label text is looked up as key + "_stat_text". A rank value maps to the string
     * "pvp_rank_" + value, a winrate gets a percent sign ("55" shows as "55%"), and any other
     * value is shown as is.
     */
    private View createStatCell(String key, String value) {
        LinearLayout layout;

        // Inflated without a parent; the caller attaches the returned view.
        LayoutInflater inflate = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) inflate.inflate(R.layout.pvp_stela_stat_cell, null, false);
        TextView keyText = (TextView) layout.findViewById(R.id.keyText);
        TextView valueText = (TextView) layout.findViewById(R.id.valueText);

        keyText.setText(IslandGameController.getLocalizedString(key + "_stat_text"));
        if (key.equals("rank")) {
            valueText.setText(IslandGameController.getLocalizedString("pvp_rank_"+value));
        }
        else if (key.equals("winrate")) {
            valueText.setText(value + "%");
        }
        else {
            valueText.setText(value);
        }

        return layout;
    }

    private View createRewardCell(final String rewardName) {
        final RelativeLayout layout;

        LayoutInflater inflate = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (RelativeLayout) inflate.inflate(R.layout.pvp_stela_reward_cell, null, false);

        ImageView icon = (ImageView) layout.findViewById(R.id.iconImage);

        String iconString = null;
        final String r = String.valueOf(rewardName);
        // money1 and money2 map to "big_" + name + ".png" and clanPoints maps to a fixed clan
        // path. Any other name is resolved through ResourceManager under "icons/", and only those
        // icons open the item info on click.
        if (r.equals("money1") || r.equals("money2")) {
            iconString = "big_" + r + ".png";
        }
        else if (r.equals("clanPoints")) {
            iconString = "clans/clan_points_large.png";
        }
        else {
            ResourceManager mgr = ServiceLocator.getUserProfile().getResourceManager();
            Log.e("", "resName:" + r);
            iconString = "icons/" + mgr.getIconFileName(r);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WindowUtils.showItemInfo(r);
                }
            });
        }
        if (iconString != null) {
            Bitmap bmp = ServiceLocator.getAssetLoader().loadBitmap(iconString);
            // When no bitmap loads, the icon view stays empty and the cell is still returned.
            if (bmp != null) {
                icon.setImageBitmap(bmp);
            }
        }

        ImageView iconInfo = (ImageView) layout.findViewById(R.id.iconInfo);

        // Only money1, clanPoints and honor show an explanation; a click on any other name,
        // including money2, does nothing.
        iconInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (r.equals("money1")) {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.pvp_stela_reward_money1_title),
                            IslandGameController.getLocalizedStringById(R.string.pvp_stela_reward_money1_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            null);
                }
                else if (r.equals("clanPoints")) {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.pvp_stela_reward_clanPoints_title),
                            IslandGameController.getLocalizedStringById(R.string.pvp_stela_reward_clanPoints_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            null);
                }
                else if (r.equals("honor")) {
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.pvp_stela_reward_honor_title),
                            IslandGameController.getLocalizedStringById(R.string.pvp_stela_reward_honor_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            null);
                }
            }
        });


        return layout;
    }

    /**
     * Called from both the dismiss and the cancel listeners so that open() can run again.
     */
    private void resetLoading() {
        loading = false;
    }
}
