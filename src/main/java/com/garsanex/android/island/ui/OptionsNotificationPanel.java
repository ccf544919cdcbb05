/*
 * Builds a modal Android dialog that lets the player turn individual local notification categories
 * on and off while the cocos2d director is paused. show() guards against opening twice with the
 * static showed flag, pauses the director and posts construction to the UI thread of the GL view;
 * the constructor calls createDialog, and the createLandScapeDialog override inflates the layout,
 * wires the close button and the dialog listeners, and builds every row. Each row pairs a Button,
 * whose background shows the NotificationProhibitionSystem state for one or two integer indices,
 * with a TextView label; a click toggles the index, redraws the background and plays a click
 * sound. Closing dismisses the dialog and calls OptionsPanel.show(), and the dismiss listener
 * clears showed and discards the panel on the GL view's event queue.
 */
package com.garsanex.android.island.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.notify.NotificationProhibitionSystem;
import com.garsanex.android.island.OptionsPanel;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;

import org.cocos2d.nodes.CCDirector;

/**
 * Row state lives only in NotificationProhibitionSystem, keyed by index: energy 0, willpower 1,
 * minigame 2, build 3, profit 4, chest 5, marathon 6, expedition help 7, production 13 and 14; the
 * panel keeps no copy and rereads the state after every switch.
 */
public class OptionsNotificationPanel extends WindowDialog {

    /**
     * Each category has a Button whose background drawable doubles as its on/off indicator and a
     * TextView holding its label; both are looked up from the inflated layout in
     * createGeneralPanel, so they are null until createLandScapeDialog has run.
     */
    private Button energyButton;
    private TextView energyText;

    private Button willpowerButton;
    private TextView willpowerText;

    private Button minigameButton;
    private TextView minigameText;

    private Button profitButton;
    private TextView profitText;

    private Button buildButton;
    private TextView buildText;

    private Button marathonButton;
    private TextView marathonText;

    private Button chestButton;
    private TextView chestText;

    private Button expeditionButton;
    private TextView expeditionText;

    private Button wallPushButton;
    private TextView wallPushText;

    private Button clanPushButton;
    private TextView clanPushText;

    private Button friendPushButton;
    private TextView friendPushText;

    private Button giftPushButton;
    private TextView giftPushText;

    private Button bossPushButton;
    private TextView bossPushText;

    private Button tournamentPushButton;
    private TextView tournamentPushText;

    private Button expHelpButton;
    private TextView expHelpText;

    private Button productButton;
    private TextView productText;

    /**
     * Static, so it spans all instances: set in show(), cleared by initDialogFail and by the
     * dismiss listener; while it is true show() returns at once, which keeps repeated taps from
     * stacking panels.
     */
    private static boolean showed = false;

    public static void show() {
       if(showed)
           return;
        // The flag is set before the post, so a second show() arriving before the runnable runs is
        // already rejected.
        showed = true;
        // The game is paused before the dialog exists, so the scene stays frozen for the whole
        // time the panel is pending or visible.
        CCDirector.sharedDirector().pause();

        // View.post runs the runnable on the UI thread, where an Android Dialog must be built,
        // rather than on the thread that called show().
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new OptionsNotificationPanel();
            }
        });
    }

    @Override
    public void initDialogFail() {
        // After the base failure handling, showed goes back to false; without this a failed build
        // would leave the flag set and every later show() would silently do nothing.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        Dialog dialog = dialog();
        // The content view must be set first, because createGeneralPanel and the close button
        // lookup below find their views inside this layout.
        dialog.setContentView(R.layout.options_notif_view);

        createGeneralPanel();

        // The close button and the cancel listener both end in actionClose, so tapping close and
        // pressing back take the same path.
        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionClose();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The reset and discard are queued onto the GL view's event queue instead of
                // running on the UI thread that delivers onDismiss, so they happen alongside the
                // game's rendering work.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing showed here, on dismissal and not when the button is pressed,
                        // means show() stays blocked until the dialog is actually gone.
                        showed = false;
                        discard();
                    }
                });
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // appear() is deferred until Android reports the dialog as shown, so it runs only
                // once the window exists.
                appear();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling, for example with the back key, is routed through actionClose on the
                // GL view's queue, so the click sound and the return to OptionsPanel happen as
                // they do for the close button.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        actionClose();
                    }
                });
            }
        });

        // Shown last, after every listener is attached, so onShow reliably reaches appear().
        dialog.show();
    }

    public OptionsNotificationPanel() {
        super();

        // createDialog comes from WindowDialog; on failure the initDialogFail override above is
        // what releases the showed flag.
        createDialog();
    }

    /**
     * Each of the sixteen rows repeats one pattern: set the row container's visibility, give the
     * button the on background, attach a click handler, set the label, then call the row's update
     * method to replace that background with the real state.
     */
    private void createGeneralPanel()
    {
        View laySettings;
        Dialog dialog = dialog();

        laySettings = dialog.findViewById(R.id.layout_but_1);
        // The energy row is hidden, yet its button is still wired and refreshed, so showing it
        // only needs this visibility changed.
        laySettings.setVisibility(View.GONE);
        energyButton = (Button)dialog.findViewById(R.id.but_energy);
        energyButton.setBackgroundResource(R.drawable.service_notif_on);
        energyButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchEnergy();
            }
        });

        energyText = (TextView)dialog.findViewById(R.id.but_energy_text);
        energyText.setText(R.string.actionEnergyNotification);

        // This call overwrites the service_notif_on default from above with the stored state; if
        // it is skipped the row always looks enabled.
        updateEnergy();

        laySettings = dialog.findViewById(R.id.layout_but_2);
        laySettings.setVisibility(View.VISIBLE);
        willpowerButton = (Button)dialog.findViewById(R.id.but_willpower);
        willpowerButton.setBackgroundResource(R.drawable.service_notif_on);
        willpowerButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchWillpower();
            }
        });

        willpowerText = (TextView)dialog.findViewById(R.id.but_willpower_text);
        willpowerText.setText(R.string.actionWillpowerNotification);

        updateWillpower();

        laySettings = dialog.findViewById(R.id.layout_but_3);
        laySettings.setVisibility(View.VISIBLE);
        minigameButton = (Button)dialog.findViewById(R.id.but_minigame);
        minigameButton.setBackgroundResource(R.drawable.service_notif_on);
        minigameButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchMinigame();
            }
        });

        minigameText = (TextView)dialog.findViewById(R.id.but_minigame_text);
        minigameText.setText(R.string.actionMinigameNotification);

        updateMinigame();

        laySettings = dialog.findViewById(R.id.layout_but_4);
        laySettings.setVisibility(View.VISIBLE);
        profitButton = (Button)dialog.findViewById(R.id.but_profit);
        profitButton.setBackgroundResource(R.drawable.service_notif_on);
        profitButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchProfit();
            }
        });

        profitText = (TextView)dialog.findViewById(R.id.but_profit_text);
        profitText.setText(R.string.actionProfitNotification);

        // Profit is stored at index 4 even though its row comes before build, which uses index 3,
        // so row order and index order differ.
        updateProfit();

        laySettings = dialog.findViewById(R.id.layout_but_5);
        // The build row is hidden but still reads and toggles index 3.
        laySettings.setVisibility(View.GONE);
        buildButton = (Button)dialog.findViewById(R.id.but_build);
        buildButton.setBackgroundResource(R.drawable.service_notif_on);
        buildButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchBuild();
            }
        });

        buildText = (TextView)dialog.findViewById(R.id.but_build_text);
        buildText.setText(R.string.actionBuildNotification);

        updateBuild();

        laySettings = dialog.findViewById(R.id.layout_but_6);
        laySettings.setVisibility(View.VISIBLE);
        marathonButton = (Button)dialog.findViewById(R.id.but_marathon);
        marathonButton.setBackgroundResource(R.drawable.service_notif_on);
        marathonButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchMarathon();
            }
        });

        marathonText = (TextView)dialog.findViewById(R.id.but_marathon_text);
        marathonText.setText(R.string.actionMarathonNotification);

        updateMarathon();

        laySettings = dialog.findViewById(R.id.layout_but_7);
        laySettings.setVisibility(View.VISIBLE);
        chestButton = (Button)dialog.findViewById(R.id.but_chest);
        chestButton.setBackgroundResource(R.drawable.service_notif_on);
        chestButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchChest();
            }
        });

        chestText = (TextView)dialog.findViewById(R.id.but_chest_text);
        chestText.setText(R.string.actionChestNotification);

        updateChest();

        laySettings = dialog.findViewById(R.id.layout_but_8);
        // The expedition row is hidden, and its update and switch methods have empty bodies, so
        // its button keeps the on background set here.
        laySettings.setVisibility(View.GONE);
        expeditionButton = (Button)dialog.findViewById(R.id.but_expedition);
        expeditionButton.setBackgroundResource(R.drawable.service_notif_on);
        expeditionButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchExpedition();
            }
        });

        expeditionText = (TextView)dialog.findViewById(R.id.but_expedition_text);
        expeditionText.setText(R.string.actionExpeditionNotification);

        updateExpedition();

        laySettings = dialog.findViewById(R.id.layout_but_9);
        laySettings.setVisibility(View.VISIBLE);
        expHelpButton = (Button)dialog.findViewById(R.id.but_exphelp);
        expHelpButton.setBackgroundResource(R.drawable.service_notif_on);
        expHelpButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchExpHelp();
            }
        });

        expHelpText = (TextView)dialog.findViewById(R.id.but_exphelp_text);
        expHelpText.setText(R.string.actionExpHelpNotification);

        // Expedition help uses index 7, the last of the single-index categories here.
        updateExpHelp();

        laySettings = dialog.findViewById(R.id.layout_but_10);
        laySettings.setVisibility(View.VISIBLE);
        productButton = (Button)dialog.findViewById(R.id.but_product);
        productButton.setBackgroundResource(R.drawable.service_notif_on);
        productButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchProduct();
            }
        });

        productText = (TextView)dialog.findViewById(R.id.but_product_text);
        productText.setText(R.string.actionProductNotification);

        // The production button reflects two indices at once, so its update and switch logic
        // differ from the other rows.
        updateProduct();

        laySettings = dialog.findViewById(R.id.layout_but_11);
        // Rows 11 to 16 are all hidden, and their update and switch methods have empty bodies, so
        // these buttons keep the default background and clicks on them do nothing.
        laySettings.setVisibility(View.GONE);
        wallPushButton = (Button)dialog.findViewById(R.id.but_push_wall);
        wallPushButton.setBackgroundResource(R.drawable.service_notif_on);
        wallPushButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchPushWall();
            }
        });

        wallPushText = (TextView)dialog.findViewById(R.id.but_push_wall_text);
        wallPushText.setText(R.string.actionWallPush);

        updatePushWall();

        laySettings = dialog.findViewById(R.id.layout_but_12);
        laySettings.setVisibility(View.GONE);
        clanPushButton = (Button)dialog.findViewById(R.id.but_push_clan);
        clanPushButton.setBackgroundResource(R.drawable.service_notif_on);
        clanPushButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchPushClan();
            }
        });

        clanPushText = (TextView)dialog.findViewById(R.id.but_push_clan_text);
        clanPushText.setText(R.string.actionClanPush);

        updatePushClan();

        laySettings = dialog.findViewById(R.id.layout_but_13);
        laySettings.setVisibility(View.GONE);
        friendPushButton = (Button)dialog.findViewById(R.id.but_push_friend);
        friendPushButton.setBackgroundResource(R.drawable.service_notif_on);
        friendPushButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchPushFriend();
            }
        });

        friendPushText = (TextView)dialog.findViewById(R.id.but_push_friend_text);
        friendPushText.setText(R.string.actionFriendPush);

        updatePushFriend();

        laySettings = dialog.findViewById(R.id.layout_but_14);
        laySettings.setVisibility(View.GONE);
        giftPushButton = (Button)dialog.findViewById(R.id.but_push_gift);
        giftPushButton.setBackgroundResource(R.drawable.service_notif_on);
        giftPushButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchPushGift();
            }
        });

        giftPushText = (TextView)dialog.findViewById(R.id.but_push_gift_text);
        giftPushText.setText(R.string.actionGiftPush);

        updatePushGift();

        laySettings = dialog.findViewById(R.id.layout_but_15);
        laySettings.setVisibility(View.GONE);
        bossPushButton = (Button)dialog.findViewById(R.id.but_push_boss);
        bossPushButton.setBackgroundResource(R.drawable.service_notif_on);
        bossPushButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchPushBoss();
            }
        });

        bossPushText = (TextView)dialog.findViewById(R.id.but_push_boss_text);
        bossPushText.setText(R.string.actionBossPush);

        updatePushBoss();

        laySettings = dialog.findViewById(R.id.layout_but_16);
        laySettings.setVisibility(View.GONE);
        tournamentPushButton = (Button)dialog.findViewById(R.id.but_push_tournament);
        tournamentPushButton.setBackgroundResource(R.drawable.service_notif_on);
        tournamentPushButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                actionSwitchPushTournament();
            }
        });

        tournamentPushText = (TextView)dialog.findViewById(R.id.but_push_tournament_text);
        tournamentPushText.setText(R.string.actionTournamentPush);

        updatePushTournament();
    }

    private void updateEnergy()
    {
        // Index 0 is read on every call; true selects service_notif_on and false selects
        // service_notif_off.
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(0);
        energyButton.setBackgroundResource(state ? R.drawable.service_notif_on : R.drawable.service_notif_off);
    }

    private void updateWillpower()
    {
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(1);
        willpowerButton.setBackgroundResource(state ? R.drawable.service_notif_on : R.drawable.service_notif_off);
    }

    private void updateMinigame()
    {
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(2);
        minigameButton.setBackgroundResource(state ? R.drawable.service_notif_on : R.drawable.service_notif_off);
    }

    private void updateProfit()
    {
        // Index 4 here, matching actionSwitchProfit; the update and switch methods of a row must
        // name the same index or the button will show a state other than the one it toggles.
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(4);
        profitButton.setBackgroundResource(state ? R.drawable.service_notif_on : R.drawable.service_notif_off);
    }

    private void updateBuild()
    {
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(3);
        buildButton.setBackgroundResource(state ? R.drawable.service_notif_on : R.drawable.service_notif_off);
    }

    private void updateMarathon()
    {
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(6);
        marathonButton.setBackgroundResource(state ? R.drawable.service_notif_on : R.drawable.service_notif_off);
    }

    private void updateChest()
    {
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(5);
        chestButton.setBackgroundResource(state ? R.drawable.service_notif_on : R.drawable.service_notif_off);
    }

    private void updateExpedition()
    {
    }

    private void updateExpHelp()
    {
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(7);
        expHelpButton.setBackgroundResource(state ? R.drawable.service_notif_on : R.drawable.service_notif_off);
    }

    private void updateProduct()
    {
        // Three visible states come from two flags: 13 off gives service_notif_off whatever 14
        // holds, 13 and 14 both on give service_notif_on, and 13 on with 14 off gives the
        // in-between service_notif drawable.
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(13);
        boolean state2 = NotificationProhibitionSystem.isLocalNotificationOn(14);
        productButton.setBackgroundResource(state ? (state2 ? R.drawable.service_notif_on : R.drawable.service_notif) : R.drawable.service_notif_off );
    }

    private void updatePushWall()
    {
    }

    private void updatePushClan()
    {
    }

    private void updatePushFriend()
    {
    }

    private void updatePushGift()
    {
    }

    private void updatePushBoss()
    {
    }

    private void updatePushTournament()
    {
    }

    /**
     * The order matters: the switch runs first so that updateEnergy reads the new value, and the
     * sound comes after the redraw.
     */
    private void actionSwitchEnergy()
    {
        // switchLocalNotification flips index 0, so clicking twice restores the starting state.
        NotificationProhibitionSystem.switchLocalNotification(0);
        updateEnergy();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchWillpower()
    {
        NotificationProhibitionSystem.switchLocalNotification(1);
        updateWillpower();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchMinigame()
    {
        NotificationProhibitionSystem.switchLocalNotification(2);
        updateMinigame();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchProfit()
    {
        NotificationProhibitionSystem.switchLocalNotification(4);
        updateProfit();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchBuild()
    {
        // Index 3, the same index updateBuild reads.
        NotificationProhibitionSystem.switchLocalNotification(3);
        updateBuild();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchMarathon()
    {
        NotificationProhibitionSystem.switchLocalNotification(6);
        updateMarathon();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchChest()
    {
        NotificationProhibitionSystem.switchLocalNotification(5);
        updateChest();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchExpedition()
    {
    }

    private void actionSwitchExpHelp()
    {
        // Toggles index 7, which updateExpHelp reads back at once.
        NotificationProhibitionSystem.switchLocalNotification(7);
        updateExpHelp();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    // Cycles the two production notifications: both on -> only 13 on -> both off -> both on
    private void actionSwitchProduct()
    {
        // Index 13 alone decides the branch, and index 14 is read only when 13 is on.
        boolean state = NotificationProhibitionSystem.isLocalNotificationOn(13);
        if(state)
        {
            boolean state2 = NotificationProhibitionSystem.isLocalNotificationOn(14);
            // Both on: turning off 14 gives the in-between state. 13 on but 14 off: turning off 13
            // leaves both off.
            if(state2)
                NotificationProhibitionSystem.switchLocalNotification(14);
            else
                NotificationProhibitionSystem.switchLocalNotification(13);

        }
        else
        {
            // Both indices are flipped here, not set, so from both off this gives both on; if 14
            // were already on while 13 was off, the result would be 13 on and 14 off, the
            // in-between state.
            NotificationProhibitionSystem.switchLocalNotification(13);
            NotificationProhibitionSystem.switchLocalNotification(14);
        }
        // Redrawn only after both switches, so the button never shows a half-applied change.
        updateProduct();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchPushWall()
    {
    }

    private void actionSwitchPushClan()
    {
    }

    private void actionSwitchPushFriend()
    {
    }

    private void actionSwitchPushGift()
    {
    }

    private void actionSwitchPushBoss(){
    }

    private void actionSwitchPushTournament()
    {
    }

    private void actionClose()
    {
        // The sound plays before dismissal, so it is heard whether the call comes from the close
        // button or from the cancel listener.
        SoundSystem.playSound(R.raw.mouse_click);
        // Dismissal fires the onDismiss listener, which clears showed and discards this panel on
        // the GL view's queue.
        dialog().dismiss();
        // Calls OptionsPanel.show() straight after dismissing, so leaving this panel by either the
        // close button or cancel always passes control back to OptionsPanel.
        OptionsPanel.show();
    }
}
