/*
 * Builds a vertical column of buttons hanging from the top-right corner: photo, map switch,
 * treasure maps, eye, a GIC button on SDK 10 and later, and a prize clock. When built with
 * fromMap, the photo and prize clock buttons are left out. Most handlers wait until the tutorial
 * is over, then play a click and hand off to the game controller, the event bus or a dialog. The
 * panel also manages overlays on its buttons: a bouncing arrow on the switch, a labelled map arrow
 * that after 10 s gives way to a pulsing map button, a tutorial arrow that hides itself after 10
 * s, and a "!" badge on the prize clock. Those timers run on their own ScheduledThreadPoolExecutor
 * and post their node work through org.cocos2d.h.c.h().f().
 */
package com.garsanex.android.island.hud;

import android.os.Build;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.FunzayHelper;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.PlacementController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.competition.CompetitionManager;
import com.garsanex.android.island.dialogs.CompetitionsDialog;
import com.garsanex.android.island.dialogs.IslandNameDialog;
import com.garsanex.android.island.dialogs.TreasureMapsDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.a.d.i;
import org.cocos2d.a.d.n;
import org.cocos2d.h.g;
import org.cocos2d.m.f;

public class ServicePanel extends org.cocos2d.f.b {

    /**
     * These are the switch's first images; refreshSwitchImages later swaps in images named after
     * the current tick.
     */
    g switchOnImage;
    g switchOffImage;
    /**
     * Drives the auto-hide of mapTutArrow; it is created by showMapTutArrow and shut down and
     * cleared by hideMapTutArrow.
     */
    ScheduledThreadPoolExecutor hideExecutor;
    private g serviceArrow;
    private g mapArrow;
    /**
     * True while mapToggle runs the pulse action started by resetMapArrow(true); stopArrowPulse
     * uses it to stop that action and restore scale 1.
     */
    private boolean pulsing;
    private g mapTutArrow;
    /**
     * Keeps showMapTutArrow from adding mapTutArrow to mapToggle a second time.
     */
    private boolean tutVisible;
    /**
     * Runs the 10 s timer started in showMapArrow; resetMapArrow shuts it down and clears it.
     */
    private ScheduledThreadPoolExecutor pulseExecutor;
    private EventListener zoomListener;
    private EventListener mapSwitchListener;
    private EventListener mapLoadedListener;
    private EventListener pendingStepsListener;
    private org.cocos2d.g.b switchToggle;
    private org.cocos2d.g.b mapToggle;
    private g badgeSprite;
    /**
     * Built only when fromMap is false; showPrizeBadge and hidePrizeBadge work on it.
     */
    private org.cocos2d.g.b prizeClockToggle;

    public ServicePanel() {
        buildButtons(false);
    }

    public ServicePanel(boolean fromMap) {
        buildButtons(fromMap);
    }

    protected void buildButtons(boolean fromMap) {
        f screenSize = org.cocos2d.h.c.h().i();
        float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
        org.cocos2d.h.f rootNode = org.cocos2d.h.f.node();
        // Anchored at the top-right screen corner and scaled by density, so fixed offsets below,
        // such as x = -20, are multiplied by density on screen.
        rootNode.setAnchorPoint(1f, 1f);
        rootNode.setPosition(screenSize.a, screenSize.b);
        rootNode.setScale(density);
        addChild(rootNode);

        org.cocos2d.g.a_2 container = org.cocos2d.g.a_2.a();
        container.setPosition(0,0);
        rootNode.addChild(container);

        // Buttons stack downward from y = 14; each y is the previous y minus that image's l().b.b
        // value and 4 more. With l().b.b at 40 for every image, the photo sits at -30, the switch
        // at -74, the map at -118, the eye at -162, GIC at -206 and the prize clock at -250.
        int photoY=14;

        if(!fromMap) {

            g photoNormalImage = g.a("service_photo.png", true );
            g photoSelectedImage = g.a("service_photo.png", true );

            org.cocos2d.g.b photoToggle = org.cocos2d.g.c.a(photoNormalImage, photoSelectedImage, new NoOpCallback() {
                @Override
                public void invoke(Object val) {
                    onPhotoToggled(val);
                }
            }, "invoke");

            photoY=(int) (14 - (photoNormalImage.l().b.b + 4));
            photoToggle.setPosition(-20, photoY);
            container.addChild(photoToggle);
        }

        // Starts from photoY, which stays 14 when the photo button is skipped, so with fromMap the
        // switch moves up into the top slot.
        int switchY=photoY;

        switchOffImage = g.c("service_switch_off_0.png");
        switchOnImage = g.c("service_switch_on_0.png");

        switchToggle = org.cocos2d.g.c.a(switchOffImage, switchOnImage, new NoOpCallback() {
            @Override
            public void invoke(Object val) {
                onSwitchToggled(val);
            }
        }, "invoke");

        switchY=(int) (switchY - (switchOffImage.l().b.b + 4));
        switchToggle.setPosition(-20, switchY);
        container.addChild(switchToggle);

        g mapImage = g.c("treasure_map_off.png");
        mapToggle = org.cocos2d.g.c.a(mapImage, g.c("treasure_map_on.png"), new NoOpCallback() {
            @Override
            public void invoke(Object val) {
                onMapToggled(val);
            }
        }, "invoke");


        int mapY= (int) (switchY - (mapImage.l().b.b + 4));
        mapToggle.setPosition(-20, mapY);
        container.addChild(mapToggle);

        // Created once here and reused by every showMapTutArrow and hideMapTutArrow call.
        mapTutArrow = g.c("tut_arrow_0.png");

        int eyeY=mapY;
        final g eyeOnImage = g.a("service_eye_on.png",true );
        final g eyeOffImage = g.a("service_eye_off.png", true);
        org.cocos2d.g.b eyeToggle = org.cocos2d.g.c.a(eyeOnImage, eyeOffImage, new NoOpCallback() {
            @Override
            public void invoke(Object val) {
                onEyeToggled(val);
            }
        }, "invoke");



        eyeY = (int) (eyeY - (eyeOnImage.l().b.b + 4));
        eyeToggle.setPosition(-20, eyeY);
        container.addChild(eyeToggle);

        // The GIC button also lowers eyeY, so the prize clock is always placed under whichever of
        // these two came last.
        if (Build.VERSION.SDK_INT >= 10) {
            final g gicOnImage = g.c("service_GIC.png");
            final g gicOffImage = g.c("service_GIC.png");
            org.cocos2d.g.b gicToggle = org.cocos2d.g.c.a(gicOnImage, gicOffImage, new NoOpCallback() {
                @Override
                public void invoke(Object val) {
                    onGicToggled(val);
                }
            }, "invoke");

            eyeY = (int) (eyeY - (gicOnImage.l().b.b + 4));
            gicToggle.setPosition(-20, eyeY);
            container.addChild(gicToggle);

        }

        if(!fromMap) {
            final g onSprite = g.c("island_button_prizeclock.png");
            final g offSprite = g.c("island_button_prizeclock_on.png");

            prizeClockToggle = org.cocos2d.g.c.a(onSprite, offSprite, new NoOpCallback() {
                @Override
                public void invoke(Object val) {
                    onPrizeClockClicked(val);
                }
            }, "invoke");

            int prizeClockY = (int) (eyeY - (onSprite.l().b.b + 4));
            prizeClockToggle.setPosition(-20, prizeClockY);
            container.addChild(prizeClockToggle);
        }

        // All four listeners are removed in onExit and added again in onEnter, so a panel that
        // has left the screen stays off the bus.
        zoomListener = new EventListener("NotifyMapZoomChanged") {
            // The handler is empty, so zoom events change nothing. onEnter checks zoomListener for
            // null before re-registering all four listeners.
            @Override
            public void onEvent(Object sender, Object info) {
                                            }
        };

        mapSwitchListener = new EventListener("NotifyMapSwitched") {
            @Override
            public void onEvent(Object sender, Object info) {
                // A map switch removes the service arrow and reloads the switch images for the
                // current tick.
                hideServiceArrow();
                refreshSwitchImages();
            }
        };
        EventBus.getInstance().addListener(mapSwitchListener);

        mapLoadedListener = new EventListener("NotifyMapLoaded") {
            @Override
            public void onEvent(Object sender, Object info) {
                refreshSwitchImages();
            }
        };
        EventBus.getInstance().addListener(mapLoadedListener);

        pendingStepsListener = new EventListener("NotificationPendingStepsCountChanged") {
            @Override
            public void onEvent(Object sender, Object info) {
                // The string form of info must parse as an int, or this handler throws
                // NumberFormatException. A positive count shows the progress arrow; zero or less
                // leaves any arrow as it is.
                int count = Integer.parseInt(info.toString());
                if(count>0){
                    showMapArrow(1);
                }
            }
        };
        EventBus.getInstance().addListener(pendingStepsListener);
    }

    public void refreshSwitchImages()
    {
        // Images are named by the controller's tick; for example, tick 3 gives
        // "service_switch_off_3.png" and "service_switch_on_3.png".
        String disabledImage = "service_switch_off_" + String.valueOf(ServiceLocator.getGameController().getTick()) + ".png";
        String enabledImage = "service_switch_on_" + String.valueOf(ServiceLocator.getGameController().getTick()) + ".png";
        // The cast holds because switchToggle was created through org.cocos2d.g.c.a in
        // buildButtons.
        org.cocos2d.g.c basic = (org.cocos2d.g.c)switchToggle;
        basic.a(g.c(disabledImage));
        basic.b(g.c(enabledImage));
    }

    @Override
    public void onExit()
    {
        EventBus.getInstance().removeListener(zoomListener);
        EventBus.getInstance().removeListener(mapSwitchListener);
        EventBus.getInstance().removeListener(mapLoadedListener);
        EventBus.getInstance().removeListener(pendingStepsListener);
        super.onExit();
    }

    @Override
    public void onEnter()
    {
        // zoomListener is set in every constructor through buildButtons, so this holds for any
        // panel; super.onEnter sits inside the same check.
        if (zoomListener != null) {
            EventBus.getInstance().addListener(zoomListener);
            EventBus.getInstance().addListener(mapSwitchListener);
            EventBus.getInstance().addListener(mapLoadedListener);
            EventBus.getInstance().addListener(pendingStepsListener);
            super.onEnter();
        }


    }

    public void onEyeToggled(Object val)
    {
        if (TutorialManager.getInstance().isOver())
        {
            SoundManager.playEffect(R.raw.mouse_click);
            // The eye button has no effect of its own; it only broadcasts "ActionToggleVisibility"
            // with null sender and info.
            EventBus.getInstance().notifyListeners("ActionToggleVisibility", null, null);
        }
    }

    public void onPhotoToggled(Object val){
        if (TutorialManager.getInstance().isOver())
        {
            SoundManager.playEffect(R.raw.mouse_click);
            // After the click sound, the photo button's only effect is stopLoop on the game
            // controller.
            ServiceLocator.getGameController().stopLoop();
        }
    }

    public void onGicToggled(Object val){
        if (TutorialManager.getInstance().isOver() || Build.VERSION.SDK_INT < 10)
        {
            SoundManager.playEffect(R.raw.mouse_click);
            FunzayHelper.showFunzay2();
        }


    }

    private boolean canToggleService()
    {
        // Besides a finished tutorial, placement mode must be 0, so the switch does nothing while
        // any other placement mode is active.
        return TutorialManager.getInstance().isOver() &&
                PlacementController.getInstance().getMode() == 0;
    }

    public void onSwitchToggled(Object val)
    {
        // The switch work is bracketed by org.cocos2d.c.d.b().a(false) and a(true); the second
        // call runs whether or not the switch was allowed.
        org.cocos2d.c.d.b().a(false);
        if (canToggleService())
        {
            hideServiceArrow();
            ServiceLocator.getGameController().switchMap();
        }
        org.cocos2d.c.d.b().a(true);
    }

    public void showServiceArrow()
    {
        float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
        // A new arrow is made on each call and replaces the field, so hideServiceArrow can only
        // remove the latest one.
        serviceArrow = g.c("tut_arrow_0.png");
        // The 1/density scale cancels rootNode's density scale, leaving the arrow at its image
        // size.
        serviceArrow.setScale(1.0f/density);
        serviceArrow.setAnchorPoint(0.5f, 1f);
        n arrowSequence;
        i move = i.a(0.5f, org.cocos2d.m.d.a(-20, 0));
        arrowSequence = n.a(move, move.g());
        org.cocos2d.a.a.c action = org.cocos2d.a.a.c.a(arrowSequence);
        serviceArrow.runAction(action);
        serviceArrow.setRotation(-90);
        // Rotated -90 and placed left of the switch at x = -(content size b) / density. The move
        // of -20 units and move.g() form the sequence wrapped by org.cocos2d.a.a.c.
        serviceArrow.setPosition(-serviceArrow.getContentSizeRef().b/density, 16);
        switchToggle.addChild(serviceArrow);
    }

    public void hideServiceArrow(){
        if(serviceArrow != null)
            switchToggle.removeChild(serviceArrow, true);
    }

    public void onMapToggled(Object val)
    {
        // Besides after the tutorial, the button also works at tutorial step 100. A tap first
        // removes mapTutArrow if it is attached, then opens TreasureMapsDialog.
        if ((TutorialManager.getInstance().isOver() || TutorialManager.getInstance().getCurrentStepId() == 100))
        {
            if(mapToggle.getChildren().contains(mapTutArrow)){
                hideMapTutArrow();
            }
            SoundManager.playEffect(R.raw.mouse_click);

            TreasureMapsDialog.show();
        }
    }

    private void resetMapArrow(boolean fPulse)
    {
        // Called by stopArrowPulse with fPulse false and by the showMapArrow timer with fPulse
        // true; in both cases the arrow and its timer are dropped first.
        if (mapArrow != null)
        {
            mapToggle.removeChild(mapArrow, true);
            mapArrow = null;
        }

        // Shutting down here also stops the timer that posted this call, so the change from arrow
        // to pulse happens once for each showMapArrow.
        if(pulseExecutor!=null){
            pulseExecutor.shutdownNow();
            pulseExecutor = null;
        }

        if (fPulse)
        {
            n upscale = n.a(org.cocos2d.a.d.m.a(0.5f, 1.1f, 1.1f), org.cocos2d.a.d.m.a(0.5f, 0.9f, 0.9f));
            mapToggle.runAction(org.cocos2d.a.a.c.a(upscale));
            // pulsing marks that stopArrowPulse must stop this action on mapToggle and reset its
            // scale.
            pulsing = true;
        }
    }

    public void showMapArrow(int arrowType)
    {


        // Ignored while an arrow is already shown. stopArrowPulse first clears any pulse and timer
        // left from an earlier arrow.
        if(mapArrow==null) {
            stopArrowPulse();
            String langPrefix = "";
            String lang = IslandGameController.getLanguage3();
            // Only "ru", "de", "fr", and "pt" with country "BR" get their own image. "pt" with any
            // other country, and every other language, uses "en".
            if (lang.equals("ru"))
                langPrefix = "ru";
            else if (lang.equals("de"))
                langPrefix = "de";
            else if (lang.equals("fr"))
                langPrefix = "fr";
            else if (IslandGameController.getLanguage3().equals("pt") && IslandGameController.getCountry2().equals("BR"))
                langPrefix = "pt";
            else
                langPrefix = "en";


            // -1 points at a new map, 1 at pending progress steps
            switch (arrowType) {
                case -1:
                    mapArrow = g.c("arrow_new_map_" + langPrefix + ".png");
                    break;
                case 1:
                    mapArrow = g.c("arrow_progress_" + langPrefix + ".png");
                    break;
                default:
                    break;
            }
            // Anchored at its right-middle and placed at x = 0 and half of mapToggle's content
            // size b, so it sits just left of the button.
            mapArrow.setAnchorPoint(1, 0.5f);

            i move = i.a(0.5f, org.cocos2d.m.d.a(-26, 0));
            n arrowSequence = n.a(move, move.g());
            org.cocos2d.a.a.c action = org.cocos2d.a.a.c.a(arrowSequence);
            mapArrow.runAction(action);

            mapArrow.setPosition(0, mapToggle.getContentSizeRef().b / 2);
            mapToggle.addChild(mapArrow);

            // After 10 s the arrow is replaced by a pulsing button, and this repeats each second.
            // The timer posts the reset to the GL thread.
            pulseExecutor = new ScheduledThreadPoolExecutor(1);
            pulseExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            resetMapArrow(true);
                        }
                    });
                }
            }, 10000, 1000, TimeUnit.MILLISECONDS);
        }
    }

    public void stopArrowPulse()
    {
        // Stops mapToggle's actions only while pulsing. resetMapArrow(false) then removes the
        // arrow and its timer without starting a new pulse.
        if (mapToggle != null)
        {
            if (pulsing)
            {
                mapToggle.stopAllActions();
                mapToggle.setScale(1);
                pulsing = false;
            }
        }
        resetMapArrow(false);
    }

    public void showMapTutArrow()
    {
        // Clears the map arrow and pulse first, so only the tutorial arrow points at the map
        // button.
        if(!tutVisible) {
            stopArrowPulse();
            // The timer first fires after 10 s and posts hideMapTutArrow, which shuts this
            // executor down.
            hideExecutor = new ScheduledThreadPoolExecutor(1);
            hideExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    org.cocos2d.h.c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            hideMapTutArrow();
                        }
                    });
                }
            }, 10000, 1000, TimeUnit.MILLISECONDS);

            float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
            // Uses the same scale, rotation and bounce as showServiceArrow, but is attached to
            // mapToggle instead of switchToggle.
            mapTutArrow.setScale(1.0f / density);
            mapTutArrow.setAnchorPoint(0.5f, 1f);
            i move = i.a(0.5f, org.cocos2d.m.d.a(-20, 0));
            n arrowSequence = n.a(move, move.g());
            org.cocos2d.a.a.c action = org.cocos2d.a.a.c.a(arrowSequence);
            mapTutArrow.runAction(action);
            mapTutArrow.setRotation(-90);
            mapTutArrow.setPosition(-mapTutArrow.getContentSizeRef().b / density, 16);
            mapToggle.addChild(mapTutArrow);
            tutVisible = true;
        }
    }

    public void hideMapTutArrow()
    {
        // mapTutArrow is set in buildButtons, so removal is always attempted. tutVisible is reset
        // so showMapTutArrow can show the arrow again.
        if(mapTutArrow != null){
            mapToggle.removeChild(mapTutArrow, true);
            tutVisible = false;
        }
        if(hideExecutor!=null){
            hideExecutor.shutdownNow();
            hideExecutor = null;
        }
    }

    public void onPrizeClockClicked(Object val){

        // Competitions open only when isOnline returns false and the tutorial is over.
        if((!ServiceLocator.getGameController().isOnline())&&(TutorialManager.getInstance().isOver())) {

            // onSuccess opens CompetitionsDialog; onFailure does nothing.
            CompetitionManager.CompetitionCallback callback = new CompetitionManager.CompetitionCallback()
            {
                @Override
                public void onSuccess(Object value)
                {
                    CompetitionsDialog.show();
                }

                @Override
                public void onFailure()
                {
                }
            };

            // The checks run in order: no network gives a warning, a missing island name asks for
            // one first, and otherwise competitions are requested at once.
            if (!ServiceLocator.getSaveManager().isNetworkAvailable())
            {
                MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText), IslandGameController.getLocalizedString("competitions_no_internet_alert_text"),
                        IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
            }
            else if (!ServiceLocator.getSocialService().hasIslandName())
            {
                // first ask for island name
                IslandNameDialog.show(new IslandNameDialog.Callback()
                {
                    @Override
                    public void onComplete()
                    {
                        // The island name path requests competitions after the dialog completes,
                        // but it does not hide the badge or play the click sound.
                        ServiceLocator.getBillingClient().requestCompetitions(callback, true);
                    }
                });
            }
            else
            {
                ServiceLocator.getBillingClient().requestCompetitions(callback, true);
                hidePrizeBadge();
                SoundManager.playEffect(R.raw.mouse_click);
            }
        }

    }

    /**
     * Each call adds a new badge and overwrites badgeSprite; tag 1 lets hidePrizeBadge find every
     * copy.
     */
    public void showPrizeBadge(){
        badgeSprite = g.c("badge_green.png");
        badgeSprite.setAnchorPoint(1, 0.5f);
        badgeSprite.setScale(0.7f);
        badgeSprite.setTag(1);
        // Placed at one third of the toggle's content size a and three quarters of its b, at scale
        // 0.7, with the "!" label at (13, 10) inside it.
        badgeSprite.setPosition(prizeClockToggle.getContentSizeRef().a/3, prizeClockToggle.getContentSizeRef().b*0.75f);
        prizeClockToggle.addChild(badgeSprite);
        org.cocos2d.h.d label = org.cocos2d.h.d.a("!", "fonts/ARLRDBD.TTF", 14);
        label.setAnchorPoint(org.cocos2d.m.d.b());
        label.setPosition(org.cocos2d.m.d.a(13, 10));
        badgeSprite.addChild(label);
    }
    /**
     * Removes the tracked badge, then every child tagged 1 so badges from earlier calls go too;
     * any exception from that removal is printed and ignored.
     */
    public void hidePrizeBadge(){
        if (badgeSprite != null){
            prizeClockToggle.removeChild(badgeSprite, true);
            badgeSprite = null;
        }

        try {
            prizeClockToggle.removeAllChildrenByTag(1, true);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
