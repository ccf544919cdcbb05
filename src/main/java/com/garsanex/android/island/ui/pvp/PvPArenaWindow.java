/*
 * Shows the modal arena screen for one PvP mode. show() works out the remaining time, pauses the
 * cocos2d director and touch dispatch, and posts construction of the window through the OpenGL
 * view. createLandScapeDialog reads the stored Params, stops PvPManager updates and fills the
 * layout with text, images, the energy bar and three tiles: rating, battle and hall of fame. A
 * repeating SimpleTimer drives the event countdown, the energy refill countdown and the panel
 * countdown, and in state 1 it sends a battle request once the PvP end time has passed. The static
 * flags showed and mStopAnimation are shared by all instances; dismiss() clears both, removes the
 * timer and energy observer, and restarts PvPManager updates.
 */
package com.garsanex.android.island.ui.pvp;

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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.network.PvPArenaEventHandler;
import com.garsanex.android.island.pvp.PvP;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.AlertLayerLargeScroll;
import com.garsanex.android.island.ui.BonusChestsListInfoWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class PvPArenaWindow extends WindowDialog {
    /**
     * Static, so it is shared across instances. Once true, a tap on the battle tile only schedules
     * the notification and plays the click; it spends no energy and does not join. It is set when
     * the arena is already in state 1, after the join animation, or after a successful join, and
     * only dismiss() clears it.
     */
    private static boolean mStopAnimation = false;
    private static final int DEFAULT_ZERO_TIMER = Integer.MIN_VALUE;

    /**
     * Static guard against opening a second window; show() sets it.
     */
    private static boolean showed = false;

    PvPManager mPvPManager = ServiceLocator.getPvPManager();
    NotificationObserver mNotifyEnergyChange;
    /**
     * Screen density. Layout offsets in this class are written in dp and multiplied by this value,
     * so 180 dp at density 2.0 gives 360 px.
     */
    float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    /**
     * Seconds shown in the bottom panel countdown. It is first set just before the dialog is
     * shown, and joinToBattle and the timer reset it to 60.
     */
    private long mTimeToEnd;
    /**
     * Seconds left in the event, taken from the value show() passed in; each timer tick decrements
     * it while it is positive.
     */
    private int mTimeToEndEvent;
    private TextView mEventTimerTextV;
    private TextView mPanelTimeTextV;
    private SimpleTimer mTimer;
    /**
     * Set to true by joinToBattle and cleared by whichever of its callbacks runs.
     */
    private boolean mRequestInProgress;
    private Params mParams;
    private TextView mPvPEnergyTextV;
    private RelativeLayout mEnergyTimerLayout;
    /**
     * Stops refill alerts from stacking: it is set when the refill alert opens and cleared by each
     * of that alert's three listeners.
     */
    private boolean mEnergyAlertIsShow;
    private RelativeLayout mBattleLayout;
    private RelativeLayout mRemainLayout;
    private TextView mBattleRibbonText;
    private ImageView mBattleRibbonImage;
    private RelativeLayout mPanelLayout;
    private RelativeLayout mRationLayout;
    private RelativeLayout mAwardLayout;
    private String mPvPId;
    /**
     * Static configuration map for this PvP, loaded in createLandScapeDialog. It holds keys such
     * as building_window, building_name, battleEnergyCost and pvpEnergy.
     */
    private HashMap<String, Object> mPvPInfo;

    /**
     * Holds the constructor arguments until createLandScapeDialog reads them.
     */
    private class Params {
        public String _pvpId;
        public long _timeToEndForEvent;

        public Params(String pvpId, long timeToEndForEvent) {
            _pvpId = pvpId;
            _timeToEndForEvent = timeToEndForEvent;
        }
    }

    public static void show(final String _pvpId) {
        // Guards against opening a second arena window. The flag is cleared in dismiss(),
        // initDialogFail() and below for an unknown PvP; any other path that skips them leaves the
        // window unopenable.
        if(showed){
            return;
        }
        showed = true;
        PvP pvp =ServiceLocator.getPvPManager().getPvP(_pvpId);
        // When the PvP is unknown, nothing is shown and the flag is cleared again, so a later
        // call can open the window.
        if(pvp != null){
            // Looks for the active pvpArena event that belongs to this id. Each such event's
            // handler is cast to PvPArenaEventHandler, and if several events match, the last one
            // in the list wins.
            Event event = null;
            ArrayList<Event> events = ServiceLocator.getEvents().getActiveEventArrayByType("pvpArena",false);
            for(Event e:events){
                PvPArenaEventHandler handler = (PvPArenaEventHandler) e.handler();
                if (handler.getPvPId().equals(_pvpId))
                    event = e;
            }
            // Seconds left are the event end in seconds minus the current time in seconds; an end
            // 3600 s after now gives 3600. Without a matching event, the PvP's own duration is
            // used.
            long timeToEnd;
            if(event!=null)
                timeToEnd = AndroidHelpers.getLongValue((event.timeEnd() - System.currentTimeMillis()/1000));
            else
                timeToEnd = pvp.getDuration();

            // Touch dispatch to the game scene is switched off and the director paused before the
            // window exists, so the map cannot react while the dialog is being built.
            CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
            CCDirector.sharedDirector().pause();
            // Copied to a final local so the anonymous Runnable can capture it. The window is
            // constructed later from the view's queue, not inside show().
            final long _timeToEndForEvent = timeToEnd;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new PvPArenaWindow(_pvpId, _timeToEndForEvent);
            }
        });

        } else {
            showed = false;
        }
    }
    /**
     * Runs when dialog creation fails; clearing the guard lets show() open the window again.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // mPvPId and mPvPInfo must be set before createDialog, because pvpEnergyName, the tile
        // listeners and the timer all read them. stopUpdate here is paired with startUpdate in
        // dismiss().
        mPvPId = mParams._pvpId;
        mPvPInfo = (HashMap<String, Object>) StaticInfo.instance().getPvP().get(mPvPId);
        ServiceLocator.getPvPManager().stopUpdate();
        createDialog(mParams._pvpId,mParams._timeToEndForEvent);
    }


    private void createDialog(final String _pvpId,long timeToEnd){
        dialog().setContentView(R.layout.pvp_house_view);
        // Every close path (close button, move, battle join, ratings) goes through
        // dialog().dismiss(), and this listener sends each of them into dismiss() for cleanup.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { dismiss(); }
        });

        // The building_window map supplies the title, avatar, npc, both description ids and the
        // battle_first_click text. All text values are string ids that Game.getStringById resolves
        // later.
        HashMap<String,Object> buildingInfo = (HashMap<String, Object>) mPvPInfo.get("building_window");

        String windowTitle = (String) buildingInfo.get("title");
        // Avatar and npc come through the PvP's styled-field lookup on building_window rather than
        // a plain get.
        String avaterTitle = (String) mPvPManager.getPvP(_pvpId).getPvpInfoStyledField("avatar", buildingInfo);
        String whoIsGood = (String) mPvPManager.getPvP(_pvpId).getPvpInfoStyledField("npc",buildingInfo);
        String firstDiscriptionText = (String) buildingInfo.get("pvp_desc_text_1");
        String secondDiscriptionText = (String) buildingInfo.get("pvp_desc_text_2");

        ImageView _chestImage = (ImageView) dialog().findViewById(R.id.chestImageLayout);
        _chestImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChest();
            }
        });

        // Description ids are picked in three steps. The building_window values come first, then
        // any keys present in the arena text from PvPManager replace them. On a daily no-fights
        // day, the double-experience text replaces the first description over both.
        HashMap<String, Object> arenaDescription  = mPvPManager.getArenaText(mPvPId);
        if(arenaDescription != null) {
            if (arenaDescription.containsKey("pvp_desc_text_1"))
                firstDiscriptionText = (String) arenaDescription.get("pvp_desc_text_1");
            if (arenaDescription.containsKey("pvp_desc_text_2"))
                secondDiscriptionText = (String) arenaDescription.get("pvp_desc_text_2");
        }

        if (mPvPManager.isDailyNoFights())
            firstDiscriptionText = Game.getStringById("pvp_daily_progress_double_exp_text");

        ImageView avaterImageView = (ImageView) dialog().findViewById(R.id.avatarImage);
        ImageView glassImageView = (ImageView) dialog().findViewById(R.id.avatarGlassImage);
        // Each image load has its own try block, so a missing glass or avatar image leaves that
        // view empty instead of stopping the rest of the setup.
        try {
            glassImageView.setImageBitmap(ServiceLocator.getContentService().getImage("glassAvatar.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            avaterImageView.setImageBitmap(ServiceLocator.getContentService().getImage( avaterTitle + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView avaterDescription = (TextView) dialog().findViewById(R.id.underAvaterTxt);
        TextView windowBarTitle = (TextView) dialog().findViewById(R.id.titleWindow);
        TextView firstDiscription = (TextView) dialog().findViewById(R.id.pvp_desc_text_1);
        TextView secondDiscription = (TextView) dialog().findViewById(R.id.pvp_desc_text_2);
        TextView titleOfEnergy = (TextView) dialog().findViewById(R.id.energyNameText);
        titleOfEnergy.setText(Game.getStringById(pvpEnergyName())) ;
        windowBarTitle.setText(Game.getStringById(windowTitle));
        avaterDescription.setText(Game.getStringById(whoIsGood));
        firstDiscription.setText(Game.getStringById(firstDiscriptionText));
        secondDiscription.setText(Game.getStringById(secondDiscriptionText));
        // Must be looked up before setupRemainBlock, which switches its visibility.
        mRemainLayout = (RelativeLayout) dialog().findViewById(R.id.remainLayout);

        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        // Building controls are set up inside one try block, so an exception here skips only these
        // buttons. Permanent arenas hide the destroy button and show the daily-progress button;
        // other arenas do the opposite.
        try {
            final Building building = ServiceLocator.getMap().getBuildings().get((String) mPvPInfo.get("building_name"));
            ImageButton moveButton = (ImageButton) dialog().findViewById(R.id.moveButton);
            ImageButton destroyButton = (ImageButton) dialog().findViewById(R.id.destroyButton);
            ImageView imageDailyProgress = (ImageView) dialog().findViewById(R.id.daily_pr);
            if (ServiceLocator.getPvPManager().isPermanent(mPvPId)){
                destroyButton.setVisibility(View.GONE);
            imageDailyProgress.setVisibility(View.VISIBLE);}
            else{
            destroyButton.setVisibility(View.VISIBLE);
            imageDailyProgress.setVisibility(View.GONE);}
            // Click handlers and the move button's visibility are set only when the map holds a
            // building under the configured building_name.
            if (building!=null){
                moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The arena closes first, running the dismiss() cleanup, and only then
                        // does relocation of the building start on the map.
                        dialog().dismiss();
                        ServiceLocator.getMap().getController().relocateBuildingBegan(building);
                    }
                });
                destroyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For non-permanent arenas the destroy button only shows a warning alert;
                        // nothing is removed from here.
                        if (!ServiceLocator.getPvPManager().isPermanent(mPvPId)) {
                            AlertLayer.showAlert(Game.getStringById(R.string.pvp_arena_not_enough_energy_alert_title)
                                    , Game.getStringById(R.string.pvp_arena_destroy_warning),
                                    Game.getStringById(R.string.buttonOkText), null);
                        }
                    }
                });
                imageDailyProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PvPDailyProgressWindow.show(mPvPId);
                    }
                });
                moveButton.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // These fields must be assigned before constructRBALayout attaches click listeners to them
        // and before the show listener switches their visibility.
        mBattleLayout = (RelativeLayout) dialog().findViewById(R.id.battleLayout);
        mRationLayout = (RelativeLayout) dialog().findViewById(R.id.ratioLayout);
        mAwardLayout = (RelativeLayout) dialog().findViewById(R.id.awardLayout);
        mBattleRibbonImage = (ImageView) dialog().findViewById(R.id.battleRibbonImage);

        mPanelLayout = (RelativeLayout) dialog().findViewById(R.id.panelLayout);

        mBattleRibbonText = (TextView) dialog().findViewById(R.id.battleRibbonText);
        mEventTimerTextV = (TextView) dialog().findViewById(R.id.timerView);
        mPvPEnergyTextV = (TextView) dialog().findViewById(R.id.pvpEnergyTimerText);
        mEnergyTimerLayout = (RelativeLayout) dialog().findViewById(R.id.txtTimerLayout);
        mPanelTimeTextV = (TextView) dialog().findViewById(R.id.panelTimeText);

        constructRBALayout(buildingInfo);

        Button infoButton = (Button) dialog().findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ page name comes from PvPManager with .html appended.
                BossFaqWindow.show(PvPManager.getPvPFAQ(mPvPId) + ".html");
                SoundSystem.playSound(R.raw.mouse_click);
            }
        });
        constructPvpEnergyLayout();

        // The long timeToEnd is narrowed to int seconds. setupRemainBlock and the timer both use
        // this value, so it is set before either runs.
        mTimeToEndEvent = AndroidHelpers.getIntValue(timeToEnd);
        setupRemainBlock();
        setupTimer();
        mPvPManager.getState(_pvpId);
        // The tile layout is chosen when the dialog appears. In state 1 only the battle tile
        // (moved to zero margins) and the bottom panel are visible, and mStopAnimation blocks
        // further battle taps. Any other state shows all three tiles with their ribbons and hides
        // the panel.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if(mPvPManager.getState(_pvpId) == 1) {
                    mBattleLayout.setVisibility(View.VISIBLE);
                    mRationLayout.setVisibility(View.INVISIBLE);
                    mAwardLayout.setVisibility(View.INVISIBLE);
                    mPanelLayout.setVisibility(View.VISIBLE);
                    mBattleRibbonImage.setVisibility(View.INVISIBLE);
                    mBattleRibbonText.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBattleLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    mBattleLayout.setLayoutParams(params);
                    mStopAnimation = true;
                }
                else{
                    mBattleLayout.setVisibility(View.VISIBLE);
                    mRationLayout.setVisibility(View.VISIBLE);
                    mAwardLayout.setVisibility(View.VISIBLE);
                    mBattleRibbonImage.setVisibility(View.VISIBLE);
                    mBattleRibbonText.setVisibility(View.VISIBLE);
                    mPanelLayout.setVisibility(View.INVISIBLE);
                }
                appear();
            }
        });

        // getPvpTime is in milliseconds, so a value 90000 ms after now gives 90 seconds for the
        // panel countdown.
        mTimeToEnd =(mPvPManager.getPvpTime(mPvPId) - System.currentTimeMillis())/1000;
        dialog().show();
    }

    /**
     * Places the palm, rope and building buttons for two cases. With no event time left (0 or
     * less), the rope appears, the remain block is hidden and the items sit 180 or 190 dp from the
     * top. Otherwise the rope is hidden, the remain block is shown and the items sit lower, at 215
     * or 230 dp. Every offset is multiplied by scale, so at density 1.5, 190 dp becomes 285 px.
     */
    private void setupRemainBlock() {
        ImageView ropeView = (ImageView) dialog().findViewById(R.id.ropeView);
        ImageView palmView = (ImageView) dialog().findViewById(R.id.palmView);
        ImageButton moveButton = (ImageButton) dialog().findViewById(R.id.moveButton);
        ImageButton destroyButton = (ImageButton) dialog().findViewById(R.id.destroyButton);
        ImageButton imageDailyProgress = (ImageButton) dialog().findViewById(R.id.daily_pr);

        RelativeLayout.LayoutParams palmParams = (RelativeLayout.LayoutParams)palmView.getLayoutParams();
        RelativeLayout.LayoutParams moveParams = (RelativeLayout.LayoutParams)moveButton.getLayoutParams();
        RelativeLayout.LayoutParams destroyParams = (RelativeLayout.LayoutParams)destroyButton.getLayoutParams();
        RelativeLayout.LayoutParams imageDailyProgressParams = (RelativeLayout.LayoutParams)imageDailyProgress.getLayoutParams();

        if(mTimeToEndEvent <= 0){
            ropeView.setVisibility(View.VISIBLE);
            mRemainLayout.setVisibility(View.GONE);
            // Null checks skip any view whose layout params are not set.
            if(palmParams != null) {
                palmParams.setMargins(AndroidHelpers.getIntValue(9.0f * scale), (int) (180.0f * scale), 0, 0);
                palmView.setLayoutParams(palmParams);
            }
            if(moveParams != null) {
                moveParams.setMargins((int) (79.0f * scale), (int) (190.0f * scale), 0, 0);
                moveButton.setLayoutParams(moveParams);
            }
            if(imageDailyProgressParams != null) {
                imageDailyProgressParams.setMargins((int) (29.0f * scale), (int) (190.0f * scale), 0, 0);
                imageDailyProgress.setLayoutParams(imageDailyProgressParams);
            }
            if(destroyParams != null) {
                destroyParams.setMargins((int) (29.0f * scale), (int) (190.0f * scale), 0, 0);
                destroyButton.setLayoutParams(destroyParams);
            }
        }
        else{
            ropeView.setVisibility(View.INVISIBLE);
            if(palmParams != null)
                palmParams.setMargins((int) (9.0f * scale), (int) (215.0f * scale), 0, 0);

            if(moveParams != null)
                    moveParams.setMargins((int) (79.0f * scale), (int) (230.0f * scale), 0, 0);

            if(imageDailyProgressParams != null)
                    imageDailyProgressParams.setMargins((int) (29.0f * scale), (int) (230.0f * scale), 0, 0);

            if(destroyParams != null)
                    destroyParams.setMargins((int) (29.0f * scale), (int) (230.0f * scale), 0, 0);
            mRemainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cleanup for every close path. It stops the timer, restarts the PvPManager updates that
     * createLandScapeDialog stopped, and unregisters the energy observer. It also resets both
     * static flags so that show() can open a new window and battle taps work again.
     */
    private void dismiss() {
        if(mTimer != null)
            mTimer.remove();
        mPvPManager.startUpdate();
        NotificationCenter.defaultCenter().removeObserver(mNotifyEnergyChange);
        SoundSystem.playSound(R.raw.mouse_click);
        showed = false;
        mStopAnimation = false;
        discard();
    }


    /**
     * Fills the energy bar and text, keeps them current through a NotifyPvPEnergyChanged observer,
     * and makes the energy block open a refill offer.
     */
    private void constructPvpEnergyLayout() {

        final TextView pvpEnergyTextView = (TextView) dialog().findViewById(R.id.pvpEnergyText);

        int pvpEnergy = ServiceLocator.getProfileState().getPvPEnergy(pvpEnergyName());
        int maxPvPEnergy = ServiceLocator.getProfileState().maxPvPEnergy(pvpEnergyName());

        // Below the cap the text shows current/max, so 3 of 5 gives "3/5". At or above the cap
        // only the current number appears, such as "5".
        if (pvpEnergy < maxPvPEnergy)
            pvpEnergyTextView.setText(String.valueOf(pvpEnergy) + "/" + String.valueOf(maxPvPEnergy));
        else
            pvpEnergyTextView.setText(String.valueOf(pvpEnergy));

        final ProgressBar pvpEnergyBar = (ProgressBar) dialog().findViewById(R.id.pvpBar);
        pvpEnergyBar.setMax(maxPvPEnergy);
        pvpEnergyBar.setProgress(pvpEnergy);

        // The observer rereads energy and cap from the profile on each message instead of using
        // the message value. The text updates are posted to the OpenGL view's queue. The observer
        // stays registered until dismiss() removes it.
        mNotifyEnergyChange = new NotificationObserver("NotifyPvPEnergyChanged") {
            @Override
            public void onMessage(Object sender, Object value) {
                final int energy = ServiceLocator.getProfileState().getPvPEnergy(pvpEnergyName());
                final int maxPvPEnergy = ServiceLocator.getProfileState().maxPvPEnergy(pvpEnergyName());
                pvpEnergyBar.setProgress(energy);
                if (energy < maxPvPEnergy)
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            pvpEnergyTextView.setText(String.valueOf(energy) + "/" + String.valueOf(maxPvPEnergy));
                        }
                    });
                else
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            pvpEnergyTextView.setText(String.valueOf(energy));
                        }
                    });
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyEnergyChange);

        ImageView energyWillImage = (ImageView) dialog().findViewById(R.id.pvpEnergyRefillButton);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curEnergy = ServiceLocator.getProfileState().getPvPEnergy(pvpEnergyName());
                int maxEnergy = ServiceLocator.getProfileState().maxPvPEnergy(pvpEnergyName());
                SoundSystem.playSound(R.raw.mouse_click);

                // A full bar gets an informational alert instead of a refill offer.
                if (curEnergy >= maxEnergy){
                    AlertLayer.showAlert(Game.getStringById(R.string.pvp_arena_1_energy)
                            , Game.getStringById( R.string.pvp_arena_full_energy_text),
                            Game.getStringById(R.string.buttonOkText), null);
                    return;
                }
                // A second tap while the refill alert is open does nothing.
                if(mEnergyAlertIsShow)
                    return;

                mEnergyAlertIsShow = true;

                String title = Game.getStringById(R.string.pvp_arena_1_energy) ;
                String msg = String.format(Game.getStringById(R.string.pvp_energy_refill_text), mPvPManager.refillCost(pvpEnergyName()));
                String option1 = Game.getStringById(R.string.refillText);
                String option2 = Game.getStringById(R.string.cancelText);

                AlertLayer.showAlert(
                        title, msg, option1, new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                mEnergyAlertIsShow = false;
                                // The cost is read again when the player confirms rather than
                                // reusing the value shown in the message. canApplyMoney2 with the
                                // negative cost is checked before applyMoney2 charges it, and the
                                // energy is refilled only after the charge; otherwise the
                                // not-enough-money alert appears.
                                int cost = mPvPManager.refillCost(pvpEnergyName());

                                if (ServiceLocator.getProfileState().canApplyMoney2(-cost)) {
                                    ServiceLocator.getProfileState().applyMoney2(-cost);
                                    ServiceLocator.getProfileState().refillPvPEnergy(pvpEnergyName());

                                    LogManager.instance().logEvent("egi", "type", "pvpEnergy", "cost", cost, "itemId", pvpEnergyName());
                                } else {
                                    WindowUtils.showNotEnoughMoneyAlert(1);
                                }
                            }
                        }, option2, new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                mEnergyAlertIsShow = false;
                            }
                        }, new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                mEnergyAlertIsShow = false;
                            }
                        }
                );
            }
        };
        final RelativeLayout energyLayout = (RelativeLayout) dialog().findViewById(R.id.willPowerLayout);
        energyLayout.setOnClickListener(listener);
    }

    /**
     * Sets the images, ribbon texts and click handlers for the rating, battle and hall-of-fame
     * tiles. The rating and hall-of-fame tiles hand off to tryOpenRatings and tryOpenNewRatings.
     */
    private void constructRBALayout(HashMap<String,Object> buildingInfo) {
        ImageView ratioImage = (ImageView) dialog().findViewById(R.id.ratioImage);
        ImageView ratioRibbonImage = (ImageView) dialog().findViewById(R.id.rationRibbonImage);
        TextView ratioRibbonText = (TextView) dialog().findViewById(R.id.rationRibbonText);
        try {
            ratioImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/pvp_rating.png"));
            ratioRibbonImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/ribbon_green_big.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ratioRibbonText.setText(Game.getStringById(R.string.rating));

        mRationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryOpenRatings();
            }
        });

        ImageView battleImage = (ImageView) dialog().findViewById(R.id.battleImage);
        ImageView battleRibbonImage = (ImageView) dialog().findViewById(R.id.battleRibbonImage);
        TextView battleRibbonText = (TextView) dialog().findViewById(R.id.battleRibbonText);
        try {
            battleImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/pvp_fight.png"));
            battleRibbonImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/ribbon_red_big.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The double-experience icon is filled in only on a daily no-fights day; otherwise the
        // view keeps what the layout gives it.
        if(ServiceLocator.getPvPManager().isDailyNoFights()) {
            ImageView doubleExp = (ImageView) dialog().findViewById(R.id.double_exp_image);
            try {
                doubleExp.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/pvp_exp_x2_icon.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        battleRibbonText.setText(Game.getStringById(R.string.pvp_battle_button_text));
        ImageView awardImage = (ImageView) dialog().findViewById(R.id.awardImage);
        ImageView awardRibbonImage = (ImageView) dialog().findViewById(R.id.awardRibbonImage);
        TextView awardRibbonText = (TextView) dialog().findViewById(R.id.awardRibbonText);
        try {
            awardImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/pvp_newtop.png"));
            awardRibbonImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/pvp/ribbon_blue_big.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        awardRibbonText.setText(Game.getStringById(R.string.hall_of_fame ));
        mAwardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryOpenNewRatings();
            }
        });

        // Both are string ids from building_window, used for the one-time intro alert on the first
        // battle tap.
        final String firstClickText = (String)buildingInfo.get("battle_first_click");
        final String npcName = (String)buildingInfo.get("npc");

        // Each tap schedules a notification 180 s ahead and plays a click. It then stops if
        // mStopAnimation is set, the configured energy cost is 0, or a request is already running.
        // With enough energy, the first tap only shows the intro alert and clears the first-click
        // flag; later taps, when online, spend energy, save and join. Without enough energy, a
        // refill offer is shown instead.
        mBattleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleNotification(180);
                SoundSystem.playSound(R.raw.mouse_click);
                if (!mStopAnimation){
                    final int energyCost = AndroidHelpers.getIntValue(mPvPInfo.get("battleEnergyCost"));
                    if (energyCost == 0)
                        return;
                    if(ServiceLocator.getPvPManager().isRequestInProgress())
                        return;
                    else{
                    // The cost is passed as a negative amount, so a cost of 2 is checked as -2.
                    if(ServiceLocator.getProfileState().canApplyPvPEnergy(pvpEnergyName(), -energyCost)){
                        if(ServiceLocator.getPvPManager().getPvP(mPvPId).getJoinBattleFirstClicked()){
                            AlertLayerLargeScroll.show(Game.getStringById(npcName), Game.getStringById(firstClickText), Game.getStringById(R.string.buttonOkText), null);
                            ServiceLocator.getPvPManager().getPvP(mPvPId).setJoinBattleFirstClicked(false);
                        }
                        else {
                            if (ServiceLocator.getNetworkService().isOnline()) {
                                // The request check is repeated just before energy is spent.
                                if (!ServiceLocator.getPvPManager().isRequestInProgress()) {
                                    // joinToBattle runs only if applyEnergy reports a successful
                                    // save.
                                    if (applyEnergy())
                                        joinToBattle(true);
                                }
                            } else {
                                ServiceLocator.getPvPManager().showNetworkError();
                            }
                        }
                    } else {
                        String title = Game.getStringById(R.string.pvp_arena_not_enough_energy_alert_title);
                        String msg = String.format(Game.getStringById(R.string.pvp_arena_not_enough_energy_alert_msg), mPvPManager.refillCost(pvpEnergyName()));
                        String option1 = Game.getStringById(R.string.refillText);
                        String option2 = Game.getStringById(R.string.cancelText);

                        // The same refill purchase as the energy-block offer, but through
                        // AlertSingleLayer and with no cancel listener.
                        AlertSingleLayer.showAlert(title, msg, option1, new AlertSingleLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                int cost = mPvPManager.refillCost(pvpEnergyName());

                                if (ServiceLocator.getProfileState().canApplyMoney2(-cost)) {
                                    ServiceLocator.getProfileState().applyMoney2(-cost);
                                    ServiceLocator.getProfileState().refillPvPEnergy(pvpEnergyName());

                                    LogManager.instance().logEvent("egi", "type", "pvpEnergy", "cost", cost, "itemId", pvpEnergyName());
                                } else {
                                    WindowUtils.showNotEnoughMoneyAlert(1);
                                }
                            }
                        }, option2, null);
                    }
                  }
               }
            }

        });
    }

    /**
     * Deducts the battle energy cost as a negative amount and saves the game. The value returned
     * is the save result alone.
     */
    private boolean applyEnergy() {
        final int energyCost = AndroidHelpers.getIntValue(mPvPInfo.get("battleEnergyCost"));
        ServiceLocator.getProfileState().tryToApplyPvPEnergy(pvpEnergyName(), -energyCost);
        boolean saveResult = ServiceLocator.getGameService().saveGame();

        return saveResult;
    }

    /**
     * Sends the battle request. isCreate is true for a tap and false for the timer's automatic
     * request; only a tap's empty success plays the slide animation and disables the other tiles.
     * A response with a battleId opens PvPBattleWindow and closes this window. Error and
     * fail-and-dismiss callbacks also close it, while a plain failure only clears the request
     * flag.
     */
    private void joinToBattle(final boolean isCreate){
        // Restarts the panel countdown at 60 seconds for the wait.
        mTimeToEnd = 60;
        mRequestInProgress = true;
        ServiceLocator.getPvPManager().requestPvP(mPvPId, new PvPManager.PvPRequestCreateBattleDelegate() {
            @Override
            public void onSuccessCB(Object response) {
                mStopAnimation = true;
                mRequestInProgress =false;
                HashMap<String, Object> result = (HashMap<String, Object>) response;
                // String.valueOf accepts a numeric id as well as a string; a missing key gives
                // "null".
                String idBattle = String.valueOf(result.get("battleId"));
                PvPBattleWindow.show(mPvPId, idBattle, null,true);
                dialog().dismiss();
            }

            @Override
            public void onSuccessEmpty() {
                mRequestInProgress =false;
                if (isCreate){
                animation();
                // Disabling the rating and award tiles keeps them from opening ranking windows
                // while the player waits for a battle.
                mRationLayout.setEnabled(false);
                mAwardLayout.setEnabled(false);}
            }

            @Override
            public void onErrorCB() {
                mRequestInProgress =false;
                dialog().dismiss();
            }

            @Override
            public void onFailure() {

                mRequestInProgress =false;
            }

            @Override
            public void onFailureAndDismiss() {
                mRequestInProgress =false;
                dialog().dismiss();
            }
        });
    }

    /**
     * Looks up the energy type in static info on every call, so mPvPId must already be set. The
     * result names the energy counter used by the profile and manager calls.
     */
    private String pvpEnergyName() {
        HashMap<String,Object> pvpList = (HashMap<String, Object>) StaticInfo.instance().getPvP().get(mPvPId);

        return (String) pvpList.get("pvpEnergy");
    }

    /**
     * Plays the change to the waiting state. The rating and award tiles and the battle ribbon fade
     * with the alpha animation. The battle tile slides left by its own left margin (a 120 px
     * margin gives -120) over 700 ms after a 400 ms delay. The bottom panel is made visible and
     * runs slide_out for 700 ms after 950 ms. fillAfter keeps the final frames, but a
     * TranslateAnimation moves only what is drawn, not the view's layout position.
     */
    private void animation() {
        final Animation animAlpha = AnimationUtils.loadAnimation(CCDirector.theApp, R.anim.alpha);
        RelativeLayout.LayoutParams battleLayoutParams = (RelativeLayout.LayoutParams)mBattleLayout.getLayoutParams();
        int battleX = AndroidHelpers.getIntValue(-battleLayoutParams.leftMargin);
        // Always 0, because scale is multiplied by 0, so the tile moves only horizontally.
        int battleY = AndroidHelpers.getIntValue(scale * 0.0f);

        TranslateAnimation battleTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, battleX,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, battleY);
        battleTranslateAnimation.setDuration(700);
        battleTranslateAnimation.setStartOffset(400);
        battleTranslateAnimation.setFillAfter(true);
        mRationLayout.startAnimation(animAlpha);
        mAwardLayout.startAnimation(animAlpha);
        mBattleLayout.startAnimation(battleTranslateAnimation);
        mBattleRibbonImage.startAnimation(animAlpha);
        mBattleRibbonText.startAnimation(animAlpha);
        Animation bottomSlide = AnimationUtils.loadAnimation(CCDirector.theApp, R.anim.slide_out);
        bottomSlide.setDuration(700);
        bottomSlide.setStartOffset(950);
        bottomSlide.setFillAfter(true);
        mPanelLayout.setVisibility(View.VISIBLE);
        mPanelLayout.startAnimation(bottomSlide);
        // Blocks further battle taps until dismiss().
        mStopAnimation = true;
    }

    /**
     * Each tick runs on the UI thread and does four things. It counts the event time down and
     * turns the remain block off when that time ends. It shows the energy refill countdown. It
     * counts the panel time down. In state 1 it requests a battle once the PvP end time is
     * reached.
     */
    private void setupTimer() {
        mTimer = new SimpleTimer(DEFAULT_ZERO_TIMER, true, new SimpleTimer.TimerUpdateListener() {
            @Override
            public void onTimerUpdate() {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTimer != null) {
                            // With 3 seconds left, the view shows 3, 2 and 1 over three ticks. On
                            // the next tick the value is 0, and while the remain block is still
                            // visible, setupRemainBlock switches to the no-time layout. That
                            // layout hides the block, so this branch runs only once.
                            if (mTimeToEndEvent > 0) {
                                String etxt = Helpers.timeStrSecond(mTimeToEndEvent);
                                mEventTimerTextV.setText(etxt);
                                mTimeToEndEvent--;
                            } else if(mRemainLayout.getVisibility() == View.VISIBLE){
                                setupRemainBlock();
                            }

                            // A positive number of seconds until the next energy refill shows the
                            // countdown; 0 or less hides it.
                            int energyTimer = AndroidHelpers.getIntValue(ServiceLocator.getProfileState().timeTillRefillPvPEnergy(pvpEnergyName()));
                            if (energyTimer > 0 ) {
                                mEnergyTimerLayout.setVisibility(View.VISIBLE);
                                String timeFormat = Helpers.timeStrSecond(energyTimer);
                                mPvPEnergyTextV.setText(timeFormat);
                            } else
                                mEnergyTimerLayout.setVisibility(View.INVISIBLE);

                            // When the panel count runs out it starts again at 60 instead of
                            // stopping.
                            if (mTimeToEnd > 0) {
                                String timeFormat = Helpers.timeStrSecond((int)mTimeToEnd);
                                mPanelTimeTextV.setText(String.format(Game.getStringById("remain2"), timeFormat));
                                mTimeToEnd--;
                            }
                            else
                                mTimeToEnd = 60;
                            // pvpTime is the end time minus now, both in whole seconds, and min
                            // caps it at 60. A value of 0 or less sends an automatic join with
                            // isCreate false. An end 30 s away gives 30 and no request; 2 s past
                            // the end gives -2 and a request. This repeats on every tick while
                            // both conditions hold.
                            if(mPvPManager.getState(mPvPId) == 1) {
                                long pvpEndTime = mPvPManager.getPvpTime(mPvPId);
                                int pvpTime = AndroidHelpers.getIntValue(pvpEndTime / 1000 - (System.currentTimeMillis() / 1000));
                                int timeToStartRequest = Math.min(60, pvpTime);
                                if (timeToStartRequest <= 0) {
                                    joinToBattle(false);
                                    mTimeToEnd = 60;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Permanent arenas ask the server for the chest contents; others read them from static info.
     */
    private void showChest(){
        SoundSystem.playSound(R.raw.mouse_click);
        if(ServiceLocator.getPvPManager().isPermanent(mPvPId))
            showChestPermanent();
        else
            showChestEvent();

    }

    /**
     * The block window is shown before the request starts. The award window opens only when the
     * response has possible_award, award_text and no_select_text; otherwise, and on error, nothing
     * is shown here.
     */
    private void showChestPermanent(){
        ServiceLocator.getPvPManager().requestChestList(mPvPId, new PvPManager.PvPRequestAdapter() {
            @Override
            public void onPreExecute() {
                ServiceLocator.getPvPManager().showBlockWindow();
            }

            @Override
            public void onSuccess(Object response) {
                String title  = Game.getStringById(R.string.Gain);
                String description = Game.getStringById(R.string.pvp_desc_text_1);
                String buttonTitle = Game.getStringById( R.string.buttonCloseText);
                HashMap<String,Object> respons = (HashMap<String, Object>) response;
                ArrayList<Object> resourceMassive = null;
                if(respons != null && respons.containsKey("possible_award") &&
                        respons.containsKey("award_text") && respons.containsKey("no_select_text")){
                    ArrayList<String> possibleAward = (ArrayList<String>) respons.get("possible_award");
                    ArrayList<Object> resourceTexts = new ArrayList<Object>();
                    ArrayList<String> awardText = (ArrayList<String>) respons.get("award_text");
                    String noSelectedText = Game.getStringById((String) respons.get("no_select_text"));
                    // For each award id the resource's own possible_award list is added, so
                    // resourceTexts lines up index by index with possibleAward; two award ids give
                    // two lists.
                    for(String award:possibleAward){
                        resourceMassive = (ArrayList<Object>) ServiceLocator.getProfileState().getResourceManager().getResourceInfo(award).get("possible_award");
                        resourceTexts.add(resourceMassive);
                    }
                    BonusChestsListInfoWindow.show(title, description, possibleAward, resourceTexts, null, buttonTitle,
                            awardText,noSelectedText,-1);
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Opens the same award window as the permanent case without a request. possible_award and
     * award_text come through the PvP's styled-field lookup on the static info map.
     */
    private void showChestEvent(){
        String title  = Game.getStringById(R.string.Gain);
        String description = Game.getStringById(R.string.pvp_desc_text_1);
        String buttonTitle = Game.getStringById(R.string.buttonCloseText);
        HashMap<String,Object> info = (HashMap<String, Object>) StaticInfo.instance().getPvP().get(mPvPId);
        PvP pvp = ServiceLocator.getPvPManager().getPvP(mPvPId);
        ArrayList<String> possibleAward = (ArrayList<String>) pvp.getPvpInfoStyledField("possible_award", info);
        ArrayList<String> awardText = (ArrayList<String>) pvp.getPvpInfoStyledField("award_text", info);
        ArrayList<Object> resourceTexts = new ArrayList<Object>();
        String noSelectedText = Game.getStringById((String) info.get("no_select_text"));
        ArrayList<Object> resourceMassive = null;
        for(String award:possibleAward){
            resourceMassive = (ArrayList<Object>) ServiceLocator.getProfileState().getResourceManager().getResourceInfo(award).get("possible_award");
            resourceTexts.add(resourceMassive);
        }
        BonusChestsListInfoWindow.show(title, description, possibleAward, resourceTexts, null, buttonTitle,
                awardText,noSelectedText,-1);
    }

    /**
     * A HashMap response closes this window and opens the ratings window with it. Any other
     * response shows the network error, and onError does nothing here.
     */
    private void tryOpenRatings() {
        ServiceLocator.getPvPManager().getRanking(mPvPId, 1, 25, new PvPManager.PvPRequestDelegate() {
            @Override
            public void onSuccess(Object response) {
                if (response instanceof HashMap)
                {
                    HashMap<String, Object> result = (HashMap<String, Object>) response;

                    dialog().dismiss();
                    PvPRatingsWindow.show(result, mPvPId);
                }
                else
                    SocialHelper.showNetworkError();
            }

            @Override
            public void onError() {

            }
        });
    }
    /**
     * Works like tryOpenRatings, but uses getNewRanking and NewPvPRatingsWindow.
     */
    private void tryOpenNewRatings() {
        ServiceLocator.getPvPManager().getNewRanking(mPvPId, 1, 25, new PvPManager.PvPRequestDelegate() {
            @Override
            public void onSuccess(Object response) {
                if (response instanceof HashMap)
                {
                    HashMap<String, Object> result = (HashMap<String, Object>) response;

                    dialog().dismiss();
                    NewPvPRatingsWindow.show(result, mPvPId);
                }
                else
                    SocialHelper.showNetworkError();
            }

            @Override
            public void onError() {

            }
        });
    }


    /**
     * time is in seconds and the stored value is a millisecond timestamp, so 180 gives now plus
     * 180000 ms.
     */
    public void scheduleNotification(int time) {
        PvP currentPvP = ServiceLocator.getPvPManager().getPvP(mPvPId);
        long notificationTime =System.currentTimeMillis() + time * 1000;
        currentPvP.setNotificationTime(notificationTime);
    }


    /**
     * Field initializers such as mPvPManager and scale have already run here. mParams is assigned
     * before createDialog() so that createLandScapeDialog finds it when it reads the arguments.
     */
    public PvPArenaWindow(String pvpId,long timeToEnd){
        mParams = new Params(pvpId, timeToEnd);
        createDialog();
    }


}
