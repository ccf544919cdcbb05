/*
 * Shows a dialog for one lottery winner, built from a string-keyed map: name, level, avatar and a
 * reward cell with money and building prizes. show() keeps its own static flag and posts
 * construction through c.h().f(), so it opens one such window at a time. The dismiss listener in
 * the one-argument constructor clears that flag. Close, cancel and reward buttons pass their work
 * to c.h().f().a(...), and each path ends in dismiss(). A second, package-private constructor
 * fills the same layout from differently named keys and a separate money value.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.h.c;

public class WinnersLotteryWindow {
    private Dialog dialog;
    private static boolean windowOpen = false;

    /**
     * Uses the same guard as LotteryWindow.show: the flag is set before the posted construction
     * runs. The map must carry companyTitle, exp as a decimal string and avatarId; prize keys are
     * optional.
     */
    static public void show(final HashMap<String, Object> data) {
        if (!windowOpen) {
            windowOpen = true;
            c.h().f().post(
                    new Runnable() {

                        @Override
                        public void run() {
                            new WinnersLotteryWindow(data);

                        }

                    }
            );

        }
    }

    /**
     * Reads different keys from the private constructor: name, exp held as a Long, and avatarID.
     * string2 is printed in the money label.
     */
    WinnersLotteryWindow(final HashMap<String, Object> data, String string1, long string2, int i) {

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.winners_lotto_window);

        Button btnCancel = (Button) dialog.findViewById(R.id.buttoncancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The close() call, with its click sound, is handed to c.h().f().a(...) instead of
                // running in the click handler.
                c.h().f().a(
                        new Runnable() {

                            @Override
                            public void run() {
                                close();
                            }

                        }
                );
            }
        });

        Button btnClose = (Button) dialog.findViewById(R.id.buttonclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                c.h().f().a(
                        new Runnable() {

                            @Override
                            public void run() {
                                close();
                            }

                        }
                );
            }
        });

        TextView companyTitle = (TextView) dialog.findViewById(R.id.text_name_char_cell);
        Button btn = (Button) dialog.findViewById(R.id.face_char_cell);
        TextView exp =  (TextView) dialog.findViewById(R.id.textView2);

        companyTitle.setText((String)data.get("name"));
        // Unboxing throws if exp is absent, and the cast throws if exp is not a Long, for example
        // a String.
        long expValue = (Long) data.get("exp");

        exp.setText(String.valueOf(ServiceLocator.getUserProfile().getLevelForExp(expValue)));
        btn.setBackgroundResource(WindowUtils.getFaceDrawable((String)data.get("avatarID")));


        Button rewardwinnerbtn=(Button) dialog.findViewById(R.id.Button1);

        TextView money2text=(TextView) dialog.findViewById(R.id.textView1);
        // String.valueOf of a long, so 250 becomes "250".
        money2text.setText(String.valueOf(string2));

        ImageView rollercoasterImage = (ImageView) dialog.findViewById(R.id.rollercoaster);

        switch (i) {
            default:
                break;
        }

        Button btnWinner = (Button) dialog.findViewById(R.id.reward_btn);
        btnWinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reward goes to the map's uid and then the dialog is dismissed, both inside
                // the handed-over Runnable.
                c.h().f().a(
                        new Runnable() {

                            @Override
                            public void run() {
                                sendRewardTo((String) data.get("uid"));
                            }

                        }
                );
            }
        });


        dialog.show();
    }

    /**
     * Used by show(). Reads the same keys as the winners-list rows in LotteryWindow: companyTitle,
     * exp as a decimal string, and avatarId.
     */
    private WinnersLotteryWindow(final HashMap<String, Object> result) {

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.winners_lotto_window);

        LinearLayout vg = (LinearLayout) dialog.findViewById(R.id.linearLayout1);

        Button btnCancel = (Button) dialog.findViewById(R.id.buttoncancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.h().f().a(
                        new Runnable() {

                            @Override
                            public void run() {
                                close();
                            }

                        }
                );
            }
        });

        // In this constructor the close button is found by Button01 rather than buttonclose.
        Button btnClose = (Button) dialog.findViewById(R.id.Button01);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.h().f().a(
                        new Runnable() {
                            @Override
                            public void run() {
                                close();
                            }
                        }
                );
            }
        });

        TextView companyTitle = (TextView) dialog.findViewById(R.id.text_name_char_cell);
        Button btn = (Button) dialog.findViewById(R.id.face_char_cell);
        TextView exp =  (TextView) dialog.findViewById(R.id.textView2);

        companyTitle.setText((String)result.get("companyTitle"));
        // Long.parseLong throws on a null or non-numeric exp, before the dialog is shown.
        exp.setText(String.valueOf(ServiceLocator.getUserProfile().getLevelForExp(Long.parseLong((String) result.get("exp")))));
        btn.setBackgroundResource(WindowUtils.getFaceDrawable((String)result.get("avatarId")));

        // Exactly one reward cell is added to linearLayout1.
        View cell = createRewardCell(result);
        vg.addView(cell);

        // Clearing the flag on every dismiss lets show() open the next window.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                windowOpen = false;
            }
        });

        dialog.show();

    }

    /**
     * The money panel and both building panels start hidden. Each becomes visible only when its
     * key holds a value. A building name "park" loads lottery/park.png through the asset loader. A
     * load failure is logged, and the panel stays visible without an image.
     */
    private View createRewardCell(final HashMap<String, Object> data) {
        LayoutInflater infalter = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout viewCell = (RelativeLayout)infalter.inflate(R.layout.reward_cell, null, false);

        ImageView prizeBuilding = (ImageView) viewCell.findViewById(R.id.ImageView1);

        RelativeLayout money2layout = (RelativeLayout) viewCell.findViewById(R.id.money2_layout);
        money2layout.setVisibility(View.GONE);
        TextView money2txt = (TextView) viewCell.findViewById(R.id.textView1);

        // Any non-null value, even an empty string, shows the money panel. The value must be a
        // String for the cast.
        if ((String) data.get("prizeMoney2") != null) {
            money2layout.setVisibility(View.VISIBLE);
            money2txt.setText(String.valueOf(data.get("prizeMoney2")));

        }

        RelativeLayout prize_layout = (RelativeLayout) viewCell.findViewById(R.id.reward_layout);
        RelativeLayout prize_layout_2 = (RelativeLayout) viewCell.findViewById(R.id.reward_layout_2);

        ImageView prize_img = (ImageView) viewCell.findViewById(R.id.rollercoaster);
        ImageView prize_img2 = (ImageView) viewCell.findViewById(R.id.ImageView02);

        prize_layout.setVisibility(View.GONE);
        prize_layout_2.setVisibility(View.GONE);

        // Needs both a non-null value and a non-empty string. An empty name keeps the first
        // building panel hidden.
        if (data.get("prizeBuilding1") != null && ((String) data.get("prizeBuilding1")).length() != 0) {
            prize_layout.setVisibility(View.VISIBLE);
            try {
                prize_img.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("lottery/" + (String) data.get("prizeBuilding1") + ".png"));
            } catch (Exception ex) {
                Log.e("LotteryWindowWinners", "icon lost");
            }
        }
        if (data.get("prizeBuilding2") != null && ((String) data.get("prizeBuilding2")).length() != 0) {
            prize_layout_2.setVisibility(View.VISIBLE);
            try {
                prize_img2.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("lottery/" + (String) data.get("prizeBuilding2") + ".png"));
            } catch (Exception ex) {
                Log.e("LotteryWindowWinners", "icon lost2");
            }
        }


        // reward_btn is looked up in the dialog, not in the cell. Its listener sends the reward to
        // this data's uid.
        Button btnWinner = (Button) dialog.findViewById(R.id.reward_btn);
        btnWinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.h().f().a(
                        new Runnable() {

                            @Override
                            public void run() {
                                sendRewardTo((String) data.get("uid"));
                            }

                        }
                );            }
        });

        return viewCell;
    }

    /**
     * Plays the click sound and dismisses. The dismiss listener clears the open flag.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();

    }

    /**
     * Sends the reward through the game controller, then closes this window.
     */
    private void sendRewardTo(String uid) {
        ServiceLocator.getGameController().sendReward(uid);
        dialog.dismiss();
    }



}
