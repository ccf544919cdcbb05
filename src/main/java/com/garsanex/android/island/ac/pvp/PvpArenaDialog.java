/*
 * Shows the PvP arena window for one arena. The static open method blocks a second window from
 * opening, works out the remaining time from a matching pvpArena event or from the fight's extra
 * time, and posts construction of the dialog. The constructor reads the arena's config and builds
 * the views: rating, hall-of-fame and battle tiles, an energy bar with a refill button, and a
 * chest preview. A repeating timer refreshes the countdowns and starts a fight request once a
 * running fight's end time passes. The static flags arenaOpen and battleStarted are shared between
 * instances and are cleared on dismiss, where the energy listener and the paused updates are also
 * undone.
 */
package com.garsanex.android.island.ac.pvp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.BonusChestInfoDialog;
import com.garsanex.android.island.dialogs.PvpAlertDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.events.PvpArenaWalkers;
import com.garsanex.android.island.pvp.PvpBattle;
import com.garsanex.android.island.pvp.PvpManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialSharing;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance owns one Dialog, builds it in show, and releases its shared state in onDismissed
 * when that dialog is dismissed.
 */
public class PvpArenaDialog {

    private RelativeLayout battleLayout;
    private RelativeLayout ratioLayout;
    private RelativeLayout awardLayout;
    private RelativeLayout panelLayout;

    private ImageView battleRibbonImage;

    private TextView battleRibbonText;
    /**
     * Key into the pvpArena config map; every lookup, including getEnergyName, uses it.
     */
    private String arenaId;
    /**
     * This arena's config entry, read once in the constructor; show, setupPanels and
     * tryStartBattle read keys such as building_window, building_name and battleEnergyCost from
     * it.
     */
    private HashMap<String, Object> arenaData;
    /**
     * Set when the refill confirm dialog opens and cleared by each of its three callbacks, so
     * repeated taps on the energy area cannot stack confirm dialogs.
     */
    private boolean refillInProgress;
    private boolean battleInProgress;
    private TextView timerView;
    private TextView energyTimerText;
    private TextView panelTimeText;
    private RelativeLayout remainLayout;
    private RelativeLayout txtTimerLayout;

    private CountdownTimer timer;

    /**
     * Seconds left on the remaining-time countdown, taken from the value open computed;
     * layoutPanels picks the panel layout by whether it is above zero, and each timer tick
     * decrements it.
     */
    private int energyRegenSeconds;

    /**
     * Shared by all instances: open sets it before any other work and returns early while it is
     * set, so only one arena window can be opening or open at a time.
     */
    private static boolean arenaOpen = false;
    /**
     * Shared flag that makes the battle tile ignore taps; it is set when a running fight is shown,
     * when the slide-out plays, or when a fight request succeeds, and reset in onDismissed.
     */
    private static boolean battleStarted = false;

    /**
     * Read from many click and server callbacks, each of which calls dismiss on it.
     */
    private volatile Dialog dialog;

    /**
     * Display density used to turn the dp margins in layoutPanels into pixels.
     */
    float density;

    PvpManager arenaManager;
    /**
     * Kept in a field so onDismissed can remove the same listener instance that setupEnergy added
     * to the EventBus.
     */
    EventListener energyListener;

    /**
     * Seconds shown on the panel's remaining-time text; the timer decrements it each tick and
     * resets it to 60 when it reaches zero, and startBattle also resets it to 60.
     */
    private long battleCountdown;

    /**
     * Looks up the arena config for windowId, pauses updates, and then builds and shows the dialog
     * straight away; seconds becomes the starting value of energyRegenSeconds.
     */
    public PvpArenaDialog(String windowId, long seconds) {
        arenaManager = ServiceLocator.getSoundManager();
        density = c.h().b().getResources().getDisplayMetrics().density;
        arenaId = windowId;
        arenaData = (HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(arenaId);
        ServiceLocator.getSoundManager().pauseUpdates();
        show(windowId, seconds);
    }

    public static void open(final String windowId) {

        // The flag is set before the fight lookup, so a second call that arrives while this one is
        // still running also returns early.
        if (arenaOpen) {
            return;
        }
        arenaOpen = true;

        final PvpBattle battle = ServiceLocator.getSoundManager().getFight(windowId);

        // With no fight for this id, the flag is cleared so a later open call can try again.
        if (battle == null) {
            arenaOpen = false;
            return;
        }

        GameEvent event = null;
        // The loop has no break, so if several pvpArena events match this arena id, the last one
        // wins.
        for (GameEvent ev : ServiceLocator.getItemRepository().getEvents("pvpArena", false)) {
            PvpArenaWalkers arena = (PvpArenaWalkers) ev.getHandler();
            if (arena.getArenaId().equals(windowId)) {
                event = ev;
            }
        }

        // Event end times are in seconds, so the current time is divided by 1000 first; for
        // example, timeEnd 1000 with now at 940 s gives 60. Without a matching event, the fight's
        // extra time is used instead.
        long remain = event != null ? CommonUtils.toLong((event.getTimeEnd() - System.currentTimeMillis() / 1000)) : battle.getExtraTime();
        d.b().a(false);
        c.h().r();

        final long delay = remain;
        // The dialog is built inside a posted Runnable, so the constructor runs after open has
        // returned.
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new PvpArenaDialog(windowId, delay);
            }
        });
    }

    private void show(final String windowId, final long t) {
        // Because the dismiss listener is attached before anything else, every way of closing the
        // window, including the close, move, rating and battle paths, goes through onDismissed.
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.pvp_house_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });

        // Title, avatar, npc and the two description keys come from the building_window section of
        // the arena config.
        final HashMap<String, Object> windowData = (HashMap<String, Object>) arenaData.get("building_window");

        final String windowTitle = (String) windowData.get("title");

        String avatar = (String) windowData.get("avatar");
        String npc = (String) windowData.get("npc");

        String descText1 = (String) windowData.get("pvp_desc_text_1");
        String descText2 = (String) windowData.get("pvp_desc_text_2");

        ImageView chestImageLayout = (ImageView) dialog.findViewById(R.id.chestImageLayout);
        chestImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChestClick();
            }
        });

        HashMap<String, Object> fightData = arenaManager.getFightData(arenaId);

        // Description keys from the fight data override the window config defaults, and during a
        // first fight the double-experience text then replaces the first description as well.
        if(fightData != null) {

            if (fightData.containsKey("pvp_desc_text_1")) {
                descText1 = (String) fightData.get("pvp_desc_text_1");
            }
            if (fightData.containsKey("pvp_desc_text_2")) {
                descText2 = (String) fightData.get("pvp_desc_text_2");
            }
        }

       if(arenaManager.isFirstFight()) {
            descText1 = IslandGameController.getLocalizedString("pvp_daily_progress_double_exp_text");
        }

        ImageView avatarView = (ImageView)dialog.findViewById(R.id.avatarImage);
        ImageView avatarGlassImageView = (ImageView)dialog.findViewById(R.id.avatarGlassImage);
        // Each bitmap load sits in its own try, so a missing image leaves only that view empty
        // while the rest of the dialog still builds.
        try {
            avatarGlassImageView.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("glassAvatar.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            avatarView.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap(avatar + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView undAvaterText = (TextView)dialog.findViewById(R.id.underAvaterTxt);
        TextView windowTitleView = (TextView)dialog.findViewById(R.id.titleWindow);

        TextView desc1TextView = (TextView)dialog.findViewById(R.id.pvp_desc_text_1);
        TextView desc2TextView = (TextView)dialog.findViewById(R.id.pvp_desc_text_2);

        TextView energyTitleView = (TextView) dialog.findViewById(R.id.energyNameText);
        energyTitleView.setText(IslandGameController.getLocalizedString(getEnergyName()));

        windowTitleView.setText(IslandGameController.getLocalizedString(windowTitle));
        undAvaterText.setText(IslandGameController.getLocalizedString(npc));

        desc1TextView.setText(IslandGameController.getLocalizedString(descText1));
        desc2TextView.setText(IslandGameController.getLocalizedString(descText2));

        remainLayout = (RelativeLayout)dialog.findViewById(R.id.remainLayout);

        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Any exception in this block, such as an unknown building name, skips the wiring below,
        // so the move button keeps its layout default and the buttons get no handlers.
        try {
            final String buildingName = (String)arenaData.get("building_name");
            final Building pvpArena = (Building)ServiceLocator.getMapController().getBuildingManager().getBuilding(buildingName);

            final ImageButton moveButton = (ImageButton)dialog.findViewById(R.id.moveButton);
            final ImageButton destroyButton = (ImageButton)dialog.findViewById(R.id.destroyButton);
            final ImageView dailyProgress = (ImageView)dialog.findViewById(R.id.daily_pr);
            // For a permanent building, the daily progress button takes the place of the destroy
            // button; layoutPanels gives both the same margins, which works because only one of
            // them is shown here.
            if(ServiceLocator.getSoundManager().isPermanentBuilding(arenaId)) {
                destroyButton.setVisibility(View.GONE);
                dailyProgress.setVisibility(View.VISIBLE);
            } else {
                destroyButton.setVisibility(View.VISIBLE);
                dailyProgress.setVisibility(View.GONE);
            }

            if(pvpArena != null){
                moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the map editor starts moving the
                        // building, so onDismissed restores shared state first.
                        dialog.dismiss();
                        ServiceLocator.getMapController().getMapEditor().startMove(pvpArena);
                    }
                });

                destroyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!ServiceLocator.getSoundManager().isPermanentBuilding(arenaId)){
                            MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.pvp_arena_not_enough_energy_alert_title),
                                    IslandGameController.getLocalizedStringById(R.string.pvp_arena_destroy_warning),
                                    IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                        }
                    }
                });
                dailyProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DailyProgressWindow.show(arenaId);
                    }
                });
                // The move button is shown only when the arena's building was found on the map.
                moveButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        battleLayout = (RelativeLayout)dialog.findViewById(R.id.battleLayout);
        ratioLayout = (RelativeLayout)dialog.findViewById(R.id.ratioLayout);
        awardLayout = (RelativeLayout)dialog.findViewById(R.id.awardLayout);

        battleRibbonImage = (ImageView)dialog.findViewById(R.id.battleRibbonImage);

        panelLayout = (RelativeLayout)dialog.findViewById(R.id.panelLayout);

        battleRibbonText = (TextView)dialog.findViewById(R.id.battleRibbonText);

        timerView = (TextView) dialog.findViewById(R.id.timerView);
        energyTimerText = (TextView)dialog.findViewById(R.id.pvpEnergyTimerText);
        txtTimerLayout = (RelativeLayout)dialog.findViewById(R.id.txtTimerLayout);

        panelTimeText = (TextView)dialog.findViewById(R.id.panelTimeText);

        // setupPanels attaches click listeners to battleLayout, ratioLayout and awardLayout, so it
        // must run after those fields are looked up above.
        setupPanels(windowData);

        Button faqButton = (Button)dialog.findViewById(R.id.infoButton);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaqDialog.showPage(PvpManager.getPvpFaq(arenaId) + ".html");
                SoundManager.playEffect(R.raw.mouse_click);
            }
        });

        setupEnergy();

        // energyRegenSeconds has to be set before layoutPanels, which picks its layout from it,
        // and before startTimer, whose ticks count it down.
        energyRegenSeconds = CommonUtils.toInt(t);
        layoutPanels();
        startTimer();

        arenaManager.getFightStatus(windowId);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // A status of 1 means a fight is already running, so only the battle tile and the
                // timer panel are shown, the battle margins are zeroed, and battleStarted blocks
                // new battle taps; any other status shows the three tiles with their ribbons and
                // hides the panel.
                if (arenaManager.getFightStatus(windowId) == 1) {

                    battleLayout.setVisibility(View.VISIBLE);
                    ratioLayout.setVisibility(View.INVISIBLE);
                    awardLayout.setVisibility(View.INVISIBLE);
                    panelLayout.setVisibility(View.VISIBLE);
                    battleRibbonImage.setVisibility(View.INVISIBLE);
                    battleRibbonText.setVisibility(View.INVISIBLE);

                    RelativeLayout.LayoutParams battleLp = (RelativeLayout.LayoutParams) battleLayout.getLayoutParams();
                    battleLp.setMargins(0, 0, 0, 0);
                    battleLayout.setLayoutParams(battleLp);
                    battleStarted = true;
                } else {
                    battleLayout.setVisibility(View.VISIBLE);
                    ratioLayout.setVisibility(View.VISIBLE);
                    awardLayout.setVisibility(View.VISIBLE);
                    battleRibbonImage.setVisibility(View.VISIBLE);
                    battleRibbonText.setVisibility(View.VISIBLE);
                    panelLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The fight end time is in milliseconds, so the difference is divided by 1000; an end time
        // 90,000 ms ahead gives a panel countdown of 90 seconds.
        battleCountdown = (arenaManager.getFightEndTime(arenaId) - System.currentTimeMillis()) / 1000;
        dialog.show();
    }

    /**
     * Places the palm, move, destroy and daily progress views for one of two states. With no
     * remaining time, the rope is shown, the remain block is hidden, and the buttons sit higher.
     * For example, with density 2.0 the palm gets a left margin of 18 px and a top margin of 360
     * px, against a top of 430 px when time remains.
     */
    private void layoutPanels() {
        ImageView ropeView = (ImageView)dialog.findViewById(R.id.ropeView);
        ImageView palmView = (ImageView)dialog.findViewById(R.id.palmView);
        ImageButton moveButton = (ImageButton)dialog.findViewById(R.id.moveButton);
        ImageButton destroyButton = (ImageButton)dialog.findViewById(R.id.destroyButton);
        ImageButton daiylButton = (ImageButton)dialog.findViewById(R.id.daily_pr);

        RelativeLayout.LayoutParams palmLp = (RelativeLayout.LayoutParams)palmView.getLayoutParams();
        RelativeLayout.LayoutParams moveLp = (RelativeLayout.LayoutParams)moveButton.getLayoutParams();
        RelativeLayout.LayoutParams destroyLp = (RelativeLayout.LayoutParams)destroyButton.getLayoutParams();
        RelativeLayout.LayoutParams dailyProgressLp = (RelativeLayout.LayoutParams)daiylButton.getLayoutParams();

        // The timer calls this method again once the countdown reaches zero while the remain block
        // is still visible, which switches the window to this branch.
        if(energyRegenSeconds <= 0) {
            ropeView.setVisibility(View.VISIBLE);
            remainLayout.setVisibility(View.GONE);
            if(palmLp != null) {
                palmLp.setMargins((CommonUtils.toInt(9*density)), (int)(180*density), 0,0);
                palmView.setLayoutParams(palmLp);
            }
            if(moveLp != null) {
                moveLp.setMargins((int) (79*density), (int)(190*density), 0, 0 );
                moveButton.setLayoutParams(moveLp);
            }
            if(dailyProgressLp != null) {
                dailyProgressLp.setMargins((int) (29*density), (int)(190*density), 0, 0 );
                daiylButton.setLayoutParams(dailyProgressLp);
            }
            if(destroyLp != null) {
                destroyLp.setMargins((int) (29*density), (int)(190*density), 0, 0 );
                destroyButton.setLayoutParams(destroyLp);
            }
        } else {
            ropeView.setVisibility(View.INVISIBLE);
            if(palmLp != null){
                palmLp.setMargins((int)(9*density),(int)(215*density),0,0);
            }
            if(moveLp != null) {
                moveLp.setMargins((int) (79*density), (int)(230*density), 0, 0 );
            }
            if(dailyProgressLp != null) {
                dailyProgressLp.setMargins((int) (29*density), (int)(230*density), 0, 0 );
            }

            if(destroyLp != null) {
                destroyLp.setMargins((int) (29*density), (int)(230*density), 0, 0 );
            }

            remainLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onDismissed() {
        // The timer is finished before the guarded teardown, so no tick runs against a dismissed
        // dialog.
        if (timer != null) {
            timer.finish();
        }

        // The guard makes the teardown run once per opened window. It calls resumeUpdates, the
        // counterpart of the pauseUpdates call in the constructor, removes the energy listener,
        // and clears both static flags so the next open call is accepted.
        if (arenaOpen) {
            arenaManager.resumeUpdates();
            EventBus.getInstance().removeListener(energyListener);

            d.b().a(true);
            SoundManager.playEffect(R.raw.mouse_click);
            arenaOpen = false;
            battleStarted = false;
            c.h().s();
        }
    }

    /**
     * Shows the current energy, keeps it current through the NotifyPvPEnergyChanged event, and
     * wires the tap-to-refill flow.
     */
    private void setupEnergy() {
        final TextView energyText = (TextView)dialog.findViewById(R.id.pvpEnergyText);

        int energyValue = ServiceLocator.getUserProfile().getEnergy(getEnergyName());
        int maxEnergyValue = ServiceLocator.getUserProfile().getMaxEnergy(getEnergyName());

        // Below the maximum the text shows both values, such as 3/5; at or above the maximum it
        // shows only the current value, such as 5.
        if (energyValue < maxEnergyValue) {
            energyText.setText(String.valueOf(energyValue) + "/" + String.valueOf(maxEnergyValue));
        }
        else {
            energyText.setText(String.valueOf(energyValue));
        }

        final ProgressBar energyBar = (ProgressBar)dialog.findViewById(R.id.pvpBar);

        energyBar.setMax(maxEnergyValue);
        energyBar.setProgress(energyValue);

        // On each energy change, the listener sets the bar progress directly, while the text
        // update is posted as a Runnable, using values captured when the event arrives.
        energyListener = new EventListener("NotifyPvPEnergyChanged") {
            @Override
            public void onEvent(Object param1, Object param2) {
                final int energyValue = ServiceLocator.getUserProfile().getEnergy(getEnergyName());
                final int maxEnergyValue = ServiceLocator.getUserProfile().getMaxEnergy(getEnergyName());
                energyBar.setProgress(energyValue);
                if (energyValue < maxEnergyValue) {
                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            energyText.setText(String.valueOf(energyValue) + "/" + String.valueOf(maxEnergyValue));
                        }
                    });
                }
                else {

                    c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            energyText.setText(String.valueOf(energyValue));
                        }
                    });
                }
            }
        };

        EventBus.getInstance().addListener(energyListener);

        ImageView energyRefillButton = (ImageView)dialog.findViewById(R.id.pvpEnergyRefillButton);

        View.OnClickListener buttonHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int energyValue = ServiceLocator.getUserProfile().getEnergy(getEnergyName());
                int maxEnergyValue = ServiceLocator.getUserProfile().getMaxEnergy(getEnergyName());
                SoundManager.playEffect(R.raw.mouse_click);
                // With energy already full, the player only sees an information message, and no
                // refill is offered.
                if(energyValue >= maxEnergyValue) {
                    MessageDialog.show(
                            IslandGameController.getLocalizedStringById(R.string.pvp_arena_1_energy),
                            IslandGameController.getLocalizedStringById(R.string.pvp_arena_full_energy_text),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                            null);
                    return;
                }

                if (refillInProgress) {
                    return;
                }

                refillInProgress = true;
                String title = IslandGameController.getLocalizedStringById(R.string.pvp_arena_1_energy);
                String message = IslandGameController.getLocalizedStringById(R.string.pvp_energy_refill_text);
                // The refill cost is put into the localized message through String.format, so that
                // message must contain a matching format specifier.
                message = String.format(message, PvpManager.getRefillCost(getEnergyName()));
                String okText = IslandGameController.getLocalizedStringById(R.string.refillText);
                String cancelText = IslandGameController.getLocalizedStringById(R.string.cancelText);

                MessageDialog.showConfirm(title, message, okText, (new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        refillInProgress = false;
                        int refillCost = PvpManager.getRefillCost(getEnergyName());
                        // canChangeMoney is called with the negative cost first, so money is
                        // deducted and energy refilled only when the player can pay; otherwise the
                        // not-enough-money dialog is shown.
                        boolean success = ServiceLocator.getUserProfile().canChangeMoney(-refillCost);
                        if (success) {
                            ServiceLocator.getUserProfile().changeMoney((long) -refillCost);
                            ServiceLocator.getUserProfile().refillEnergy(getEnergyName());

                            EventLogger.getInstance().logEvent("egi", "type", "pvpEnergy", "cost", refillCost, "itemId", getEnergyName());

                        } else {
                            WindowUtils.showNotEnoughMoneyDialog(1);
                        }
                    }
                }), cancelText, new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        refillInProgress = false;
                    }
                }, new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        refillInProgress = false;
                    }
                });
            }
        };

        RelativeLayout willPowerLayout = (RelativeLayout) dialog.findViewById(R.id.willPowerLayout);
        willPowerLayout.setOnClickListener(buttonHandler);
    }

    /**
     * Loads the images and ribbon texts for the rating, battle and hall-of-fame tiles and attaches
     * their click handlers; battleLayout, ratioLayout and awardLayout must already be assigned.
     */
    private void setupPanels(HashMap<String, Object> windowData) {
        ImageView ratioImage = (ImageView) dialog.findViewById(R.id.ratioImage);
        ImageView ratioRibbonImage = (ImageView) dialog.findViewById(R.id.rationRibbonImage);

        TextView raitioRibbonText = (TextView) dialog.findViewById(R.id.rationRibbonText);

        try {
            ratioImage.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/pvp/pvp_rating.png"));
            ratioRibbonImage.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/pvp/ribbon_green_big.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        raitioRibbonText.setText(IslandGameController.getLocalizedStringById(R.string.rating));

        ratioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRating();
            }
        });

        ImageView battleImage = (ImageView) dialog.findViewById(R.id.battleImage);
        ImageView battleRibbon = (ImageView) dialog.findViewById(R.id.battleRibbonImage);
        TextView battleRibbonTextView = (TextView) dialog.findViewById(R.id.battleRibbonText);

        try {
            battleImage.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/pvp/pvp_fight.png"));
            battleRibbon.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/pvp/ribbon_red_big.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The double-experience icon is loaded only for a first fight; otherwise that view keeps
        // its layout default.
        if(ServiceLocator.getSoundManager().isFirstFight()){
            ImageView battleDoubleExpImage = (ImageView) dialog.findViewById(R.id.double_exp_image);
            try {
                battleDoubleExpImage.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/pvp/pvp_exp_x2_icon.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        battleRibbonTextView.setText(IslandGameController.getLocalizedStringById(R.string.pvp_battle_button_text));


        ImageView awardImage = (ImageView) dialog.findViewById(R.id.awardImage);
        ImageView awardRibbonImage = (ImageView) dialog.findViewById(R.id.awardRibbonImage);

        TextView awardRibbonText = (TextView) dialog.findViewById(R.id.awardRibbonText);

        try {
            awardImage.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/pvp/pvp_newtop.png"));
            awardRibbonImage.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/pvp/ribbon_blue_big.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        awardRibbonText.setText(IslandGameController.getLocalizedStringById(R.string.hall_of_fame));

        awardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHallOfFame();
            }
        });

        // Both strings are read once here and captured by the battle click handler below.
        final String battleFirstClick = (String) windowData.get("battle_first_click");
        final String npcName = (String) windowData.get("npc");

        battleLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // Every tap pushes the fight's notification time 180
                                                // seconds ahead, even when the checks below then
                                                // return without starting a battle.
                                                delayBattle(180);

                                                SoundManager.playEffect(R.raw.mouse_click);
                                                if (PvpArenaDialog.battleStarted) {
                                                    return;
                                                }
                                                final int energyCost = CommonUtils.toInt(arenaData.get("battleEnergyCost"));

                                                // An energy cost of 0, or a request that is already
                                                // pending, makes the tap do nothing beyond the delay
                                                // and the click sound.
                                                if (energyCost != 0 && !ServiceLocator.getSoundManager().isRequestPending()) {
                                                    boolean success = ServiceLocator.getUserProfile().canChangeEnergy(getEnergyName(), -energyCost);

                                                    if (success) {

                                                        // The first tap while the join flag is set shows the
                                                        // npc's hint and clears the flag; the next tap goes
                                                        // on to the connection check and the battle start.
                                                        if(ServiceLocator.getSoundManager().getFight(arenaId).isJoinBattleFirstClicked()) {

                                                            PvpAlertDialog.show(IslandGameController.getLocalizedString(npcName),
                                                                    IslandGameController.getLocalizedString(battleFirstClick),
                                                                    IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
                                                            ServiceLocator.getSoundManager().getFight(arenaId).setJoinBattleFirstClicked(false);

                                                        } else {

                                                            if(ServiceLocator.getSaveManager().isConnected()) {
                                                                if (!ServiceLocator.getSoundManager().isRequestPending()) {
                                                                    // tryStartBattle deducts the energy cost, so
                                                                    // startBattle is reached only after energy has been
                                                                    // spent.
                                                                    if (tryStartBattle()) {
                                                                        startBattle(true);
                                                                    }
                                                                }
                                                            } else {
                                                                ServiceLocator.getSoundManager().showNetworkError();
                                                            }
                                                        }
                                                    }
                                                    else {
                                                        String title = IslandGameController.getLocalizedStringById(R.string.pvp_arena_not_enough_energy_alert_title);
                                                        String message = IslandGameController.getLocalizedStringById(R.string.pvp_arena_not_enough_energy_alert_msg);
                                                        message = String.format(message, PvpManager.getRefillCost(getEnergyName()));
                                                        String okText = IslandGameController.getLocalizedStringById(R.string.refillText);
                                                        String cancelText = IslandGameController.getLocalizedStringById(R.string.cancelText);
                                                        // If the player lacks energy, a countdown dialog
                                                        // offers the same pay-then-refill flow as the energy
                                                        // button, with the refill cost put into its message.
                                                        CountdownDialog.show(title, message, okText, (new CountdownDialog.Callback() {
                                                            @Override
                                                            public void onClick() {
                                                                int refillCost = PvpManager.getRefillCost(getEnergyName());
                                                                boolean success = ServiceLocator.getUserProfile().canChangeMoney(-refillCost);
                                                                if (success) {
                                                                    ServiceLocator.getUserProfile().changeMoney((long) -refillCost);
                                                                    ServiceLocator.getUserProfile().refillEnergy(getEnergyName());

                                                                    EventLogger.getInstance().logEvent("egi", "type", "pvpEnergy", "cost", refillCost, "itemId", getEnergyName());

                                                                } else {
                                                                    WindowUtils.showNotEnoughMoneyDialog(1);
                                                                }
                                                            }
                                                        }), cancelText, null);
                                                    }
                                                }
                                            }
                                        }
        );

    }

    /**
     * Subtracts the arena's battleEnergyCost from the player's energy and then reports whether the
     * game controller is running.
     */
    private boolean tryStartBattle() {
        int energyCost = CommonUtils.toInt(arenaData.get("battleEnergyCost"));
        ServiceLocator.getUserProfile().changeEnergy(getEnergyName(), -energyCost);
        return ServiceLocator.getGameController().isRunning();
    }


    /**
     * Asks the server for a fight. interactive is true for player taps and false for the timer's
     * automatic request, and only interactive failures play the slide-out animation.
     */
    private void startBattle(final boolean interactive) {

        // Resetting the panel countdown to 60 here keeps the timer's display consistent with a new
        // request.
        battleCountdown = 60;
        battleInProgress = true;
        arenaManager.requestFight(arenaId, new PvpManager.FightCallback() {
            @Override
            public void onSuccess(Object data) {
                PvpArenaDialog.battleStarted = true;
                battleInProgress = false;
                HashMap<String, Object> res = (HashMap<String, Object>)data;
                String id = String.valueOf(res.get("battleId"));
                // The battle id from the server response opens the battle window, and this dialog
                // is then dismissed.
                PvpBattleDialog.show(arenaId, id, null, true);
                dialog.dismiss();
            }

            @Override
            public void onFailure() {
                battleInProgress = false;
                if (interactive) {
                    playSlideOut();
                    // After a failed interactive request, the rating and hall-of-fame tiles are
                    // disabled as they fade out.
                    ratioLayout.setEnabled(false);
                    awardLayout.setEnabled(false);
                }
            }

            @Override
            public void onVictory() {
                battleInProgress = false;
                dialog.dismiss();
            }

            @Override
            public void onTie() {
                // A tie clears only the in-progress flag and leaves the window open, unlike
                // victory and loss, which dismiss it.
                battleInProgress = false;
            }

            @Override
            public void onLoss() {
                battleInProgress = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the pvpEnergy key of this arena from GameConfig on each call.
     */
    private String getEnergyName() {
        return (String)((HashMap<String, Object>)GameConfig.getInstance().getPvpArena().get(arenaId)).get("pvpEnergy");
    }

    private void playSlideOut() {

        Animation slideDownAnimation = AnimationUtils.loadAnimation(c.a, R.anim.alpha);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)battleLayout.getLayoutParams();

        // The four TranslateAnimation arguments are fromX, toX, fromY and toY, so the battle tile
        // moves left by its own left margin while its vertical offset stays 0.
        int fromXDelta = CommonUtils.toInt(-lp.leftMargin);
        int toXDelta = CommonUtils.toInt(0*density);

        TranslateAnimation battleLayoutSlideAnim = new TranslateAnimation(0f, fromXDelta, 0f, toXDelta);
        battleLayoutSlideAnim.setDuration(700);
        // The battle tile starts moving 400 ms in and the panel slides in at 950 ms, and
        // fill-after keeps both in their final positions.
        battleLayoutSlideAnim.setStartOffset(400);

        battleLayoutSlideAnim.setFillAfter(true);

        ratioLayout.startAnimation(slideDownAnimation);
        awardLayout.startAnimation(slideDownAnimation);
        battleLayout.startAnimation(battleLayoutSlideAnim);

        battleRibbonImage.startAnimation(slideDownAnimation);

        battleRibbonText.startAnimation(slideDownAnimation);

        Animation panelLayoutSlideIn = AnimationUtils.loadAnimation(c.a, R.anim.slide_out);
        panelLayoutSlideIn.setDuration(700);
        panelLayoutSlideIn.setStartOffset(950);
        panelLayoutSlideIn.setFillAfter(true);
        panelLayout.setVisibility(View.VISIBLE);
        panelLayout.startAnimation(panelLayoutSlideIn);
        // Setting the flag here blocks further battle taps once the panel has replaced the tiles.
        PvpArenaDialog.battleStarted = true;

    }

    /**
     * Creates a repeating timer whose ticks run on the UI thread and refresh three displays, then
     * check whether a running fight's end time has passed.
     */
    private void startTimer() {

        timer = new CountdownTimer(Integer.MIN_VALUE, true, new CountdownTimer.Listener() {

            @Override
            public void onTick() {
                c.h().b().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The null check skips ticks that are still queued once no timer is set.
                        if (timer != null) {
                            if (energyRegenSeconds > 0) {
                                String timeStr = IslandUtils.formatDuration(energyRegenSeconds);
                                timerView.setText(timeStr);
                                energyRegenSeconds--;
                            } else if(remainLayout.getVisibility() == View.VISIBLE){
                                layoutPanels();
                            }

                            // The energy restore timer is shown only while the restore time is
                            // positive; otherwise its layout is hidden but keeps its space.
                            int visible = CommonUtils.toInt(ServiceLocator.getUserProfile().getEnergyRestoreTime(getEnergyName()));
                            if (visible > 0) {
                                txtTimerLayout.setVisibility(View.VISIBLE);
                                energyTimerText.setText(IslandUtils.formatDuration(visible));
                            } else {
                                txtTimerLayout.setVisibility(View.INVISIBLE);
                            }

                            if(battleCountdown > 0) {
                                String timeStr = IslandUtils.formatDuration((int)battleCountdown);
                                panelTimeText.setText(String.format(IslandGameController.getLocalizedString("remain2"), timeStr));
                                battleCountdown--;
                            } else {
                                battleCountdown = 60;
                            }

                            // once the fight's end time has passed, ask the server for the result
                            if (arenaManager.getFightStatus(arenaId) == 1) {
                                // The end time is converted to seconds and compared with now. For
                                // an end time of 1,000,000 ms and now at 1001 s, min(60, -1) is
                                // -1, so the request starts; at 300 s ahead, min(60, 300) is 60,
                                // so it waits.
                                final long time = arenaManager.getFightEndTime(arenaId) / 1000;
                                if (Math.min(60, CommonUtils.toInt(time - System.currentTimeMillis() / 1000)) <= 0) {
                                    startBattle(false);
                                    battleCountdown = 60;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void onChestClick() {
        SoundManager.playEffect(R.raw.mouse_click);
        // Permanent arenas take their chest list from the server, and other arenas take it from
        // the local config.
        if(ServiceLocator.getSoundManager().isPermanentBuilding(arenaId)) {
            showAwards();
        } else {
            showDefaultAwards();
        }
    }

    private void showAwards() {
        // Loading is shown before the request; on failure, or when the response lacks a key, the
        // callback returns without showing anything.
        ServiceLocator.getSoundManager().showLoading();
        ServiceLocator.getSoundManager().requestChestList(arenaId, new PvpManager.ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                String header = IslandGameController.getLocalizedStringById(R.string.Gain);
                String message = IslandGameController.getLocalizedStringById(R.string.pvp_desc_text_1);
                String okButtonDesc = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);

                HashMap<String, Object> battleResults = ((HashMap<String, Object>)data);

                // All three keys must be present; otherwise no dialog is shown.
                if (battleResults == null
                        || !battleResults.containsKey("possible_award")
                        || !battleResults.containsKey("award_text")
                        || !battleResults.containsKey("no_select_text"))
                    return;

                ArrayList<String> availableIds = (ArrayList<String>)battleResults.get("possible_award");

                ArrayList<ArrayList<String>> possibleList = new ArrayList<ArrayList<String>>();
                ArrayList<String> windowPictureList = (ArrayList<String>)(battleResults.get("award_text"));
                String noSelectionDescription = IslandGameController.getLocalizedString((String)battleResults.get("no_select_text"));
                ArrayList<String> chestList = availableIds;
                // possibleList is filled in the same order as chestList, so index i holds the
                // possible_award list from the item config of chest i.
                for (String subId : chestList) {
                    ArrayList<String> subList = (ArrayList<String>)ServiceLocator.getUserProfile().getItemConfig().getItem(subId).get("possible_award");
                    possibleList.add(subList);
                }

                BonusChestInfoDialog.show(header, message, chestList, possibleList, null, okButtonDesc,
                        windowPictureList, noSelectionDescription,-1);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Builds the same chest preview as showAwards from the arena's static config, with no server
     * call.
     */
    private void showDefaultAwards() {
        String header = IslandGameController.getLocalizedStringById(R.string.Gain);
        String message = IslandGameController.getLocalizedStringById(R.string.pvp_desc_text_1);
        String okButtonDesc = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
        HashMap<String, Object> pvpArenaItem = (HashMap<String, Object>)GameConfig.getInstance().getPvpArena().get(arenaId);

        ArrayList<String> availableIds = (ArrayList<String>)pvpArenaItem.get("possible_award");

        ArrayList<ArrayList<String>> possibleList = new ArrayList<ArrayList<String>>();
        ArrayList<String> windowPictureList = (ArrayList<String>)(pvpArenaItem.get("award_text"));
        String noSelectionDescription = IslandGameController.getLocalizedString((String)pvpArenaItem.get("no_select_text"));
        ArrayList<String> chestList = availableIds;
        for (String subId : chestList) {
            ArrayList<String> subList = (ArrayList<String>)ServiceLocator.getUserProfile().getItemConfig().getItem(subId).get("possible_award");
            possibleList.add(subList);
        }
        BonusChestInfoDialog.show(header, message, chestList, possibleList, null, okButtonDesc,
                windowPictureList, noSelectionDescription,-1);

    }

    /**
     * Dismisses this window only after a HashMap response arrives, so if the request fails, the
     * arena stays open. A response of any other type shows a network error.
     */
    private void openRating() {
        ServiceLocator.getSoundManager().requestRatings(arenaId, 1, 25, new PvpManager.ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data instanceof HashMap) {
                    final HashMap<String, Object> map = (HashMap<String, Object>)data;
                    dialog.dismiss();
                    RatingsDialog.show(map, arenaId);
                } else {
                    SocialSharing.showNetworkError();
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Works like openRating but asks for the rank list and opens PvpRatingsDialog instead.
     */
    private void openHallOfFame() {
        ServiceLocator.getSoundManager().requestRankList(arenaId, 1, 25, new PvpManager.ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data instanceof HashMap) {
                    final HashMap<String, Object> map = (HashMap<String, Object>)data;
                    dialog.dismiss();
                    PvpRatingsDialog.show(map, arenaId);
                } else {
                    SocialSharing.showNetworkError();
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Sets the fight's notification time to now plus delay seconds, in milliseconds; for example,
     * 180 gives now plus 180,000 ms.
     */
    public void delayBattle(int delay) {
        ServiceLocator.getSoundManager().getFight(arenaId).setNotificationTime(System.currentTimeMillis() + delay * 1000);
    }
}
