/*
 * Shows the PvP stela's info window: its avatar, level, upgrade-point progress, next-level rewards
 * and the player's PvP stats, plus buttons to move, upgrade or open the improvement shop.
 * showWithStatInfo is the entry point: it sets a static flag, fetches the player's stats, and on
 * the UI thread builds the window with either the stat list or a null list and an error code. The
 * constructor stores these in Params before dialog creation so createLandScapeDialog can read
 * them. Closing the window by dismiss, cancel or failed init clears the flag so the window can be
 * opened again.
 */
package com.garsanex.android.island.ui.pvpstela;

import android.app.Activity;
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

import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.buildings.PvPStela;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class PvpStelaWindow extends WindowDialog {

    /**
     * Holds the constructor arguments until createLandScapeDialog runs; stats is null when the
     * fetch failed, and errorCode is then the code passed to onError.
     */
    private class Params {
        public PvPStela building;
        public ArrayList<HashMap<String,Object>> stats;
        public int errorCode;

        public Params(PvPStela _building, ArrayList<HashMap<String, Object>> _stats, int _errorCode) {
            building = _building;
            stats = _stats;
            errorCode = _errorCode;
        }
    }
    private Params mParams;
    /**
     * Static so it is shared by every instance; it is set before the stats request starts, which
     * stops repeated taps from opening several windows while a request is pending.
     */
    private static volatile boolean showed = false;

    /**
     * Creation failed, so no dismiss listener will ever reset the flag; it has to be cleared here
     * or showWithStatInfo would return early from then on.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        final PvPStela building = mParams.building;
        final ArrayList<HashMap<String,Object>> stats = mParams.stats;
        int errorCode = mParams.errorCode;


        dialog().setContentView(R.layout.pvp_stela_view);
        ImageView glassImageView = (ImageView) dialog().findViewById(R.id.glassImageView);
        try {
            glassImageView.setImageBitmap(BitmapHelpers.readBitmapfromAssets("glassAvatar.png"));
        } catch (Exception e) {
            Log.e("PvPStelaWindow", "icon lost");
        }

        ImageView avatarImageView = (ImageView) dialog().findViewById(R.id.avatarImageView);
        try {
            // The upgrade level is zero-based, so level 0 loads "pvp_stela_1_avatar.png"; a
            // missing asset only logs, and the layout's default image stays.
            avatarImageView.setImageBitmap(BitmapHelpers.readBitmapfromAssets("pvp_stela_"+(building.upgradeLevel()+1)+"_avatar.png"));
        } catch (Exception e) {
            Log.e("PvPStelaWindow", "icon lost");
        }

        Button closeBut = (Button) dialog().findViewById(R.id.closeButton);
        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // Dismiss and cancel both go through actionCancel, so every way of closing the window
        // clears the flag and discards the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                actionCancel();
            }
        });


        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });


        dialog().setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog)
            {
                actionCancel();
            }
        });
        // Dismissing first fires the dismiss listener and clears the flag; the hint is then shown
        // and the map controller starts relocating this building.
        Button moveBut = (Button) dialog().findViewById(R.id.moveButton);
        moveBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
                MainScene.instance().getMyTestPanel().setHintText(Game.getStringById(R.string.relocationHint));
                ServiceLocator.getMap().getController().relocateBuildingBegan(building);
            }
        });

        Button upgradeBut = (Button) dialog().findViewById(R.id.upgradeButton);
        upgradeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                // The window closes only when the upgrade starts; otherwise it stays open.
                if (building.tryToUpgrade()) {
                    dialog().dismiss();
                }

            }
        });

        Button buyButton = (Button) dialog().findViewById(R.id.but_first);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the server for the shop at this stela level; onSuccess reads "shop" and
                // "buyed" from the reply's "data" map, and either list stays empty when its key is
                // absent.
                ServiceLocator.getPvPManager().requestStelaShop(building.upgradeLevel(), new PvPManager.PvPRequestAdapter() {
                    @Override
                    public void onPreExecute() {
                        ServiceLocator.getPvPManager().showBlockWindow();
                    }

                    @Override
                    public void onSuccess(Object object) {
                        HashMap<String, Object> objects = (HashMap<String, Object>) object;
                        HashMap<String, Object> dataObjects = (HashMap<String, Object>) objects.get("data");
                        ArrayList<HashMap<String, Object>> announceItems = new ArrayList<>();
                        ArrayList<HashMap<String, Object>> buyedItems = new ArrayList<>();
                        if (dataObjects.containsKey("shop")) {
                            announceItems = (ArrayList<HashMap<String, Object>>) dataObjects.get("shop");
                        }

                        if (dataObjects.containsKey("buyed")) {
                            buyedItems = (ArrayList<HashMap<String, Object>>) dataObjects.get("buyed");
                            // Items already bought are also handed to PvPManager so its
                            // improvement state matches the server before the shop window opens.
                            ServiceLocator.getPvPManager().updateImprovementItemsFromBuyArray(buyedItems);
                        }

                        // The shop window gets one list, with the offered items first and the
                        // bought items after them.
                        ArrayList<Object> allItems = new ArrayList<>();
                        allItems.addAll(announceItems);
                        allItems.addAll(buyedItems);

                        PvPStelaImproveWindow.show(building.upgradeLevel(), allItems);

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        });

        TextView textView = (TextView) dialog().findViewById(R.id.underAvatarTxt);
        // Shown as upgradeLevel()+1, the same one-based number used for the avatar file.
        textView.setText(Game.getStringById(R.string.soc_levelText) + " " + (building.upgradeLevel() + 1));


        TextView levelText = (TextView) dialog().findViewById(R.id.levelText);
        int currentUpgradePoint = ServiceLocator.getPvPManager().getCurrentUpgradePoint();
        int maxUpgradePointsForStela = ServiceLocator.getPvPManager().getMaxUpgradePointsForStela();

        // Rendered as "<current> <from> <max>", for example "3 from 10" with the localized word in
        // the middle.
        levelText.setText(currentUpgradePoint + " " + Game.getStringById(R.string.from) + " " + maxUpgradePointsForStela);
        ProgressBar proBar = (ProgressBar) dialog().findViewById(R.id.upgradesProgress);
        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current maximum, which defaults to 100; setting progress 150 first with a real maximum
        // of 200 would leave the bar at 100.
        proBar.setMax(maxUpgradePointsForStela);
        proBar.setProgress(currentUpgradePoint);

        LinearLayout rewardsLayout = (LinearLayout) dialog().findViewById(R.id.rewardsLayout);
        ArrayList<String> rewards = building.getNextLevelRewards();
        for (String key : rewards) {
            View child = getRewardView(key);
            rewardsLayout.addView(child);
        }


        // A null list means the stats request failed, so the no-stat panel is shown instead of the
        // stat list.
        if (stats == null) {
            dialog().findViewById(R.id.NoStatTextLayout).setVisibility(View.VISIBLE);
            dialog().findViewById(R.id.statTextLayout).setVisibility(View.INVISIBLE);
            // Only for code 190 are the no-stat texts swapped for the oops title and the second
            // message; any other code keeps the layout's own text.
            if (errorCode == 190) {
                TextView noStatTopText = (TextView) dialog().findViewById(R.id.NoStatTopText);
                noStatTopText.setText(Game.getStringById(R.string.oops_text));

                TextView noStatText = (TextView) dialog().findViewById(R.id.NoStatText);
                noStatText.setText(Game.getStringById(R.string.pvp_stela_no_stat_text2));
            }

        } else {
            dialog().findViewById(R.id.NoStatTextLayout).setVisibility(View.INVISIBLE);
            dialog().findViewById(R.id.statTextLayout).setVisibility(View.VISIBLE);

            LinearLayout statLayout = (LinearLayout) dialog().findViewById(R.id.statTextLayout);
            // A list that is present but empty shows the stat panel with no rows.
            fillStatText(statLayout,stats);
        }

        // Showing the dialog fires the show listener, which calls appear().
        dialog().show();
    }

    private void actionCancel() {
        showed = false;
        discard();
    }

    /**
     * mParams must be assigned before createDialog(), because the dialog-building code reads it.
     */
    public PvpStelaWindow(PvPStela _building, ArrayList<HashMap<String,Object>> _stats, int _errorCode) {
        mParams = new Params(_building, _stats, _errorCode);
        createDialog();
    }


    /**
     * Returns at once while a window is open or its stats request is still pending, since the flag
     * is cleared only when the window closes or its creation fails.
     */
    public static void showWithStatInfo(final PvPStela _stela) {
        if (showed) {
            return;
        }

        showed = true;

        String playerId = ServiceLocator.getSocial().myRealPlayerId();

        ServiceLocator.getPvPManager().getPlayerPvpStats(playerId, new PvPManager.PvPRequestStatDelegate() {
            @Override
            public void onSuccess(Object object) {
                final HashMap<String, Object> info = (HashMap<String, Object>) object;
                // Both callbacks post their work through View.post, so the window is built on the
                // main UI thread rather than on the thread that delivered the reply.
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (info.containsKey("data")) {
                            final ArrayList<HashMap<String,Object>> statItems = (ArrayList<HashMap<String, Object>>) info.get("data");
                            PvpStelaWindow dialog = new PvpStelaWindow(_stela,statItems,0);
                        } else {
                            // A reply without "data" is handled like a failure with code 0, which
                            // opens the window with the default no-stat text.
                            onError(0);
                        }

                    }
                });

            }

            @Override
            public void onError(final int errorCode) {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        PvpStelaWindow dialog = new PvpStelaWindow(_stela,null,errorCode);
                    }
                });

            }
        });


    }

    /**
     * Old rows are removed first so calling this again does not duplicate them.
     */
    private void fillStatText(LinearLayout statLayout, ArrayList<HashMap<String,Object>> data) {
        statLayout.removeAllViews();

        for (HashMap<String,Object> item : data) {
            // Each entry is read as a one-pair map, and only its first key in HashMap order is
            // used; {"winrate": 55} becomes key "winrate" and value "55".
            View child = getStatView(String.valueOf(item.keySet().toArray()[0]),String.valueOf(item.get(item.keySet().toArray()[0])));
            statLayout.addView(child);
        }
    }

    private View getStatView(String key, String value) {
        final CCDirector instance = CCDirector.sharedDirector();
        Activity activity = instance.getActivity();
        Context context = activity.getApplicationContext();
        LayoutInflater mli = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout statCell = (LinearLayout) mli.inflate(R.layout.pvp_stela_stat_cell, null, false);

        TextView keyTxt = (TextView) statCell.findViewById(R.id.keyText);
        TextView valueTxt = (TextView) statCell.findViewById(R.id.valueText);
        // The label's string id is the key plus "_stat_text", so "winrate" looks up
        // "winrate_stat_text".
        keyTxt.setText(Game.getStringById(key + "_stat_text"));
        if (key.equals("rank")) {
            // Rank values are looked up as strings, so rank 3 shows the text of "pvp_rank_3";
            // winrate gets a percent sign, for example "55%", and any other value is shown as it
            // is.
            valueTxt.setText(Game.getStringById("pvp_rank_" + value));
        } else if (key.equals("winrate")) {
            valueTxt.setText(value + "%");
        } else {
            valueTxt.setText(value);
        }


        return statCell;
    }

    private View getRewardView(final String item) {
        final CCDirector instance = CCDirector.sharedDirector();
        Activity activity = instance.getActivity();
        Context context = activity.getApplicationContext();
        LayoutInflater mli = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rewardCell = (RelativeLayout) mli.inflate(R.layout.pvp_stela_reward_cell, null, false);
        ImageView iconImage = (ImageView) rewardCell.findViewById(R.id.iconImage);

        String imgName = null;
        Bitmap bitmap = null;
        final String resName = String.valueOf(item);
        // Currencies and clan points use fixed image files, for example "money1" loads
        // "big_money1.png"; every other name is treated as a profile resource whose large icon
        // comes from ResourceManager under "icons/", and only those icons open the resource info
        // window when tapped.
        if (resName.equals("money1") || resName.equals("money2")) {
            imgName = "big_" + resName + ".png";
        } else if (resName.equals("clanPoints")) {
            imgName = "clans/clan_points_large.png";
        } else {
            ResourceManager mgr = ServiceLocator.getProfileState().getResourceManager();
            Log.e("","resName:"+resName);
            imgName = "icons/" + mgr.resourceIconLarge(resName);
            iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WindowUtils.showResourceInfo(resName);
                }
            });
        }
        if(imgName != null){
            bitmap = ServiceLocator.getContentService().getImage(imgName);
            // When the content service returns no bitmap, the cell keeps the layout's default
            // icon.
            if(bitmap != null){
                iconImage.setImageBitmap(bitmap);
            }
        }

        ImageView infoImage = (ImageView) rewardCell.findViewById(R.id.iconInfo);
        infoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info icon responds only to money1, clanPoints and honor; for any other
                // reward a tap does nothing.
                if (resName.equals("money1")) {
                    AlertLayer.showAlert(Game.getStringById(R.string.pvp_stela_reward_money1_title),Game.getStringById(R.string.pvp_stela_reward_money1_text), Game.getStringById(R.string.buttonOkText),null);
                } else if (resName.equals("clanPoints")) {
                    AlertLayer.showAlert(Game.getStringById(R.string.pvp_stela_reward_clanPoints_title),Game.getStringById(R.string.pvp_stela_reward_clanPoints_text), Game.getStringById(R.string.buttonOkText),null);
                } else if (resName.equals("honor")) {
                    AlertLayer.showAlert(Game.getStringById(R.string.pvp_stela_reward_honor_title),Game.getStringById(R.string.pvp_stela_reward_honor_text), Game.getStringById(R.string.buttonOkText),null);
                }
            }
        });

        return rewardCell;
    }
}
