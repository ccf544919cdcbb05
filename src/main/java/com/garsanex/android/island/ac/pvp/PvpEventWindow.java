/*
 * Shows a modal PvP event dialog for one arena key. It has a live countdown, title, texts and
 * avatar from the arena's event_window config, and three clickable chest previews. Like the daily
 * window, a static isShowing flag lets only one instance be queued, and construction is posted
 * through the cocos2d handler. A CountdownTimer's ticks update the timer text on the UI thread and
 * dismiss the dialog when no time remains. Every dismissal runs onWindowClosed, which finishes the
 * timer, makes the reversing cocos2d calls and clears the flag. The buttons open building info, an
 * FAQ page or a chest reward preview.
 */
package com.garsanex.android.island.ac.pvp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class PvpEventWindow {

    /**
     * Set in show and cleared only in onWindowClosed.
     */
    private static boolean isShowing = false;
    /**
     * Volatile because the timer's tick callback reads it.
     */
    private volatile Dialog dialog;
    private TextView timerView;
    private volatile CountdownTimer eventTimer;

    /**
     * The calls with false and r() are reversed by the calls with true and s() in onWindowClosed.
     */
    public static void show(final String arenaKey, int seconds){
        if(!isShowing){
            isShowing = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            org.cocos2d.h.c.h().f().post(new Runnable() {
                public void run() {
                    new PvpEventWindow(arenaKey, seconds);
                }
            });
        }
    }

    /**
     * Requires a config entry for key that contains an event_window map; if either is missing, a
     * NullPointerException is thrown after the timer has started.
     */
    public PvpEventWindow(final String key, int seconds){
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_event_view);

        // Registered before anything else, so every later dismissal runs onWindowClosed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onWindowClosed();
            }
        });

        timerView = (TextView) dialog.findViewById(R.id.timerView);
        // The timer starts before any view is filled in, so ticks may arrive while the rest of the
        // constructor is still running.
        startTimer(seconds);

        HashMap<String, Object> config = (HashMap) GameConfig.getInstance().getPvpArena().get(key);
        final HashMap<String, Object> eventWindow = (HashMap<String, Object>)config.get("event_window");

        // String.valueOf turns a missing value into the text "null", which is then used as a
        // localization key or file name.
        final String buildingName = String.valueOf(config.get("building_name"));
        final String title = String.valueOf(eventWindow.get("title"));
        final String desc1 = String.valueOf(eventWindow.get("text1"));
        final String desc2 = String.valueOf(eventWindow.get("text2"));
        final String avatar = String.valueOf(eventWindow.get("avatar"));

        ImageView avatarImage = (ImageView) dialog.findViewById(R.id.avatarImage);
        ImageView avatarGlassImage = (ImageView) dialog.findViewById(R.id.avatarGlassImage);
        // A failed bitmap load is printed and skipped, so the dialog still opens with that image
        // left unchanged.
        try {
            Bitmap glassBitmap = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
            avatarGlassImage.setImageBitmap(glassBitmap);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            Bitmap avatarBitmap = ServiceLocator.getAssetLoader().loadBitmap(avatar + ".png");
            avatarImage.setImageBitmap(avatarBitmap);
        }catch (Exception e){
            e.printStackTrace();
        }

        TextView underAvatarText = (TextView) dialog.findViewById(R.id.underAvaterTxt);
        TextView titleView = (TextView) dialog.findViewById(R.id.titleView);
        TextView desc1View = (TextView) dialog.findViewById(R.id.pvp_desc_text_1);
        TextView desc2View = (TextView) dialog.findViewById(R.id.pvp_desc_text_2);
        titleView.setText(IslandGameController.getLocalizedString(title));
        underAvatarText.setText(IslandGameController.getLocalizedString(buildingName));
        desc1View.setText(IslandGameController.getLocalizedString(desc1));
        desc2View.setText(IslandGameController.getLocalizedString(desc2));

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        Button infoButton = (Button) dialog.findViewById(R.id.infoButton);
        Button firstButton = (Button) dialog.findViewById(R.id.but_first);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Dismisses this window first, then opens the building info window with the localized
        // addition_building_text.
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String additionText = String.valueOf(eventWindow.get("addition_building_text"));
                additionText = IslandGameController.getLocalizedString(additionText);
                BuildingInfoWindow.show(buildingName, false, null, null, additionText, false, false, false, null, null, null, null);
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page name is PvpManager.getPvpFaq(key) followed by ".html"; this button does
                // not close the dialog.
                FaqDialog.showPage(PvpManager.getPvpFaq(key) + ".html");
            }
        });

        ImageView chestGlass3 = (ImageView) dialog.findViewById(R.id.chest_glass_3);
        ImageView chestGlass2 = (ImageView) dialog.findViewById(R.id.chest_glass_2);
        ImageView chestGlass1 = (ImageView) dialog.findViewById(R.id.chest_glass_1);

        // chest_glass_3 maps to bronze, chest_glass_2 to silver and chest_glass_1 to gold.
        chestGlass3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChestWindow(key, "bronze");
            }
        });

        chestGlass2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openChestWindow(key, "silver");
            }
        });

        chestGlass1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChestWindow(key, "gold");
            }
        });

        dialog.show();
    }

    /**
     * All names come from key and chestType. Example: key "arena1" with "gold" gives the title key
     * "pvp_arena1_gold_chest_title", the config id "pvp_arena1_gold_chest" and the icon
     * "icons/resources/pvp_chest_gold.png".
     */
    private void openChestWindow(String key, String chestType){
        String header = IslandGameController.getLocalizedString("pvp_" + key + "_" + chestType + "_chest_title");
        String message = IslandGameController.getLocalizedString("pvp_" + key + "_" + chestType + "_chest_desc");
        String icon = "icons/resources/pvp_chest_" + chestType + ".png";
        ArrayList<Object> possibleAward = (ArrayList)ServiceLocator.getUserProfile().getChestManager().getChestConfig("pvp_" + key + "_" + chestType + "_chest")
                .get("possible_award");
        SoundManager.playEffect(R.raw.mouse_click);
        ChestRewardDialog2.show(header, message, icon, possibleAward);
    }

    /**
     * Finishes the timer first so no further ticks touch the closed dialog. The isShowing check
     * means s() and the flag reset run once even if dismissal is reported twice.
     */
    private void onWindowClosed(){
        if(eventTimer != null)
            eventTimer.finish();

        org.cocos2d.c.d.b().a(true);
        SoundManager.playEffect(R.raw.mouse_click);

        if(isShowing){
            isShowing = false;
            org.cocos2d.h.c.h().s();
        }

    }

    /**
     * The tick work is moved onto the UI thread with runOnUiThread because it changes views.
     */
    private void startTimer(int seconds){
        eventTimer = new CountdownTimer(seconds, true, new CountdownTimer.Listener() {
            @Override
            public void onTick() {
                org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed once getRemaining() reaches 0, and the label
                        // still gets the final text on that tick.
                        if (eventTimer != null) {
                            // Close the window once the event time has run out
                            if (eventTimer.getRemaining() == 0)
                                dialog.dismiss();

                            String env = eventTimer.toString();
                            timerView.setText(env);
                        }
                    }
                });

            }

            // Left empty; closing depends only on onTick seeing zero remaining.
            @Override
            public void onFinish() {

            }
        });
    }
}
