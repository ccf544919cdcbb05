/*
 * Shows another player's PvP statistics in a modal dialog. requestAndShow sets the volatile
 * loading flag, requests stats for the id returned by getSubtitle, and constructs the dialog in a
 * posted Runnable. A result containing a "data" list fills the stat rows; anything else, or an
 * error, builds the empty-state view. Closing or cancelling the dialog clears loading so that the
 * next request can start.
 */
package com.garsanex.android.island.ac.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class PvpStelaGuestDialog {
    private Dialog dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
    /**
     * Static and shared by all instances. It is set in requestAndShow and cleared only by
     * onClosed, so the gate reopens only after a dialog, including an error dialog, is closed.
     */
    private static volatile boolean loading = false;

    public PvpStelaGuestDialog(ArrayList<HashMap<String, Object>> data, int errCode){
        dialog.setContentView(R.layout.pvp_stela_guest_view);

        Button closeButton = (Button) this.dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // Like the close button, this button only dismisses the dialog.
        Button playButton = (Button) this.dialog.findViewById(R.id.but_first);
        playButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                onClosed();
            }
        });
        // Both cancel and dismiss call onClosed. Running it twice is harmless because it only
        // assigns false.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                onClosed();
            }
        });

        String guestName = ServiceLocator.getSocialService().getNameById(ServiceLocator.getGameController().getSubtitle());
        TextView titleTextView = (TextView) this.dialog.findViewById(R.id.title);
        titleTextView.setText(guestName);

        // When data is null, only the empty-state panel is shown. Error code 190 swaps in the oops
        // texts, and any other code keeps the layout's own texts.
        if (data == null) {
            this.dialog.findViewById(R.id.noStatLayout).setVisibility(View.VISIBLE);
            this.dialog.findViewById(R.id.info_layout).setVisibility(View.GONE);
            if (errCode == 190){
                TextView noStatTopText = (TextView)this.dialog.findViewById(R.id.NoStatTopText);
                noStatTopText.setText(IslandGameController.getLocalizedStringById(R.string.oops_text));
                TextView noStatText = (TextView)this.dialog.findViewById(R.id.NoStatText);
                noStatText.setText(IslandGameController.getLocalizedStringById(R.string.pvp_stela_no_stat_text2));
            }
        } else {
            this.dialog.findViewById(R.id.noStatLayout).setVisibility(View.GONE);
            this.dialog.findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
            fillStats((LinearLayout)this.dialog.findViewById(R.id.statTextLayout), data);
        }

        dialog.show();
    }

    private void fillStats(LinearLayout layout, ArrayList<HashMap<String, Object>> data){
        layout.removeAllViews();
        for (HashMap<String,Object> stat : data){
            // Only the first key of each stat map is read, and any other entries are ignored. For
            // example, {"winrate": 55} gives the key "winrate" and the value "55".
            String id = String.valueOf(stat.keySet().toArray()[0]);
            View cell = createStatCell( id, String.valueOf(stat.get(stat.keySet().toArray()[0])) );
            layout.addView(cell);
        }
    }

    /**
     * The caption comes from the localized key plus "_stat_text". A rank value is localized as
     * "pvp_rank_" plus the value, a winrate gets a percent sign (55 becomes "55%"), and any other
     * value is shown as it is.
     */
    private View createStatCell(String key, String value){
        LayoutInflater vi = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout v = (LinearLayout) vi.inflate(R.layout.pvp_stela_stat_cell, null, false);

        TextView keyText = (TextView)v.findViewById(R.id.keyText);
        TextView valueText = (TextView)v.findViewById(R.id.valueText);
        keyText.setText(IslandGameController.getLocalizedString(key + "_stat_text"));
        if ((key.equals("rank"))) {
            valueText.setText(IslandGameController.getLocalizedString("pvp_rank_" + value));
        }
        else if (key.equals("winrate")) {
            valueText.setText(value + "%");
        }
        else {
            valueText.setText(value);
        }

        return v;
    }

    private void onClosed(){
        loading = false;
    }

    public static void requestAndShow() {
        if (!loading) {
            loading = true;
            String id = ServiceLocator.getGameController().getSubtitle();
            ServiceLocator.getPvpManager().requestUserStat(id, new PvpManager.StatCallback() {
                @Override
                public void onResult(Object result) {
                    final HashMap<String, Object> data = (HashMap<String, Object>)result;
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            if (data.containsKey("data")) {
                                ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) (data.get("data"));

                                new PvpStelaGuestDialog(result, 0);
                            } else {
                                // This calls the callback's own onError, which posts again and
                                // builds the empty-state dialog with code 0.
                                onError(0);
                            }
                        }
                    });
                }

                @Override
                public void onError(final int code) {
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            new PvpStelaGuestDialog(null, code);
                        }
                    });
                }
            });
        }
    }

}
