/*
 * Shows a dialog with the PvP statistics of the player whose id the game service reports as the
 * guest. showWithStatInfo sets a static guard and requests the stats asynchronously. It posts
 * construction to the GL view either with the returned "data" list or with null stats and an error
 * code. createLandScapeDialog then shows one row per stat, or a no-stats panel whose text changes
 * for error code 190. Dismissing or cancelling clears the guard through actionCancel.
 */
package com.garsanex.android.island.ui.pvpstela;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class PvpStelaGuestWindow extends WindowDialog {
    /**
     * volatile so that a write from the dialog callbacks is seen by later showWithStatInfo calls
     * on other threads.
     */
    private static volatile boolean showed = false;
    private Params mParams;

    @Override
    public void initDialogFail() {
        super.initDialogFail();

        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.pvp_stela_guest_view);

        final Button closeButton = (Button)(dialog().findViewById(R.id.but_close));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // The first tab button closes the dialog just like the close button.
        final Button firstTabButton = (Button)(dialog().findViewById(R.id.but_first));

        firstTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // Dismiss and cancel both go through actionCancel, which clears the guard and discards the
        // window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog)
            {
                actionCancel();
            }
        });
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                actionCancel();
            }
        });

        // The title is the public name of the same guest id that the stats were requested for.
        String name = com.garsanex.android.island.services.ServiceLocator.getSocial().playerPublicName(com.garsanex.android.island.services.ServiceLocator.getGameService().guestId());

        TextView tName = (TextView)(dialog().findViewById(R.id.title));
        tName.setText(name);

        // Null stats means the request failed or returned no "data". Error code 190 swaps in the
        // "oops" texts, and any other code keeps the layout's default no-stats texts.
        if (mParams.stats == null) {
            dialog().findViewById(R.id.noStatLayout).setVisibility(View.VISIBLE);
            dialog().findViewById(R.id.info_layout).setVisibility(View.GONE);
            if (mParams.errorCode == 190) {
                TextView tTopText = (TextView)(dialog().findViewById(R.id.NoStatTopText));
                tTopText.setText(Game.getStringById(R.string.oops_text));
                TextView tText = (TextView)(dialog().findViewById(R.id.NoStatText));
                tText.setText(Game.getStringById(R.string.pvp_stela_no_stat_text2));
            }

        } else {
            dialog().findViewById(R.id.noStatLayout).setVisibility(View.GONE);
            dialog().findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
            fillStatText((LinearLayout)dialog().findViewById(R.id.statTextLayout),mParams.stats);
        }

        dialog().show();
    }

    /**
     * Request result passed from the constructor to createLandScapeDialog: the stat list, or null
     * with an error code.
     */
    private class Params {
        public ArrayList<HashMap<String,Object>> stats;
        public int errorCode;

        public Params(ArrayList<HashMap<String,Object>> stats, int errorCode) {
            this.stats = stats;
            this.errorCode = errorCode;
        }
    }

    public PvpStelaGuestWindow(ArrayList<HashMap<String,Object>> stats, int errorCode) {
        mParams = new Params(stats, errorCode);
        createDialog();
    }

    /**
     * The guard is set before the request, so repeated taps while the request is pending do not
     * start a second request.
     */
    public static void showWithStatInfo() {
        if (showed)
            return;

        showed = true;

        String guestId = com.garsanex.android.island.services.ServiceLocator.getGameService().guestId();
        com.garsanex.android.island.services.ServiceLocator.getPvPManager().getPlayerPvpStats(guestId, new PvPManager.PvPRequestStatDelegate() {
            @Override
            public void onSuccess(final Object info) {
                final HashMap<String,Object> response = (HashMap<String,Object>)info;
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    public void run() {
                        // A response without "data" is handled like an error with code 0, which
                        // shows the default no-stats texts.
                        if (response.containsKey("data")) {
                            ArrayList<HashMap<String,Object>> statArray = (ArrayList<HashMap<String, Object>>)response.get("data");
                            new PvpStelaGuestWindow(statArray,0);
                        }else {
                            onError(0);
                        }
                    }
                });
            }

            @Override
            public void onError(final int code) {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    public void run() {
                        new PvpStelaGuestWindow(null,code);
                    }
                });
            }
        });
    }

    /**
     * Each stat map adds one row from its first key in keySet order, e.g. {"winrate": 55} gives
     * key "winrate" and text "55".
     */
    private void fillStatText(LinearLayout container, ArrayList<HashMap<String,Object>> stats) {

        container.removeAllViews();

        for (HashMap<String,Object> stat : stats) {
            View statView = getStatView(String.valueOf(stat.keySet().toArray()[0]),String.valueOf(stat.get(stat.keySet().toArray()[0])));
            container.addView(statView);
        }
    }

    /**
     * The label is the string id key + "_stat_text". A "rank" value is looked up as "pvp_rank_" +
     * value, a "winrate" value gets a percent sign ("55" becomes "55%"), and any other value is
     * shown as it is.
     */
    private View getStatView(String key, String text){
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout item = (LinearLayout) inflater.inflate(R.layout.pvp_stela_stat_cell, null, false);
        TextView keyText = (TextView)item.findViewById(R.id.keyText);
        TextView valueText = (TextView)item.findViewById(R.id.valueText);

        keyText.setText(Game.getStringById(key + "_stat_text"));

        if (key.equals("rank")) {
            valueText.setText(Game.getStringById("pvp_rank_" + text));
        } else if (key.equals("winrate")) {
            valueText.setText(text + "%");
        } else
            valueText.setText(text);

        return item;
    }

    /**
     * Runs on both cancel and dismiss, so the guard is cleared whichever way the dialog closes.
     */
    private void actionCancel() {
        showed = false;
        discard();
    }
}
