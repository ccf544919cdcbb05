/*
 * Builds and shows a modal boss event window with the boss name and speech texts, the avatar,
 * award counts, a countdown, and buttons for the FAQ, a chest preview and the attack. show()
 * allows only one window at a time through the static showed flag. It also stops cocos2d touch
 * dispatch, pauses the director and posts construction to the OpenGL view, so the dialog is built
 * on the UI thread. The constructor stores its arguments in Params before createDialog, and
 * createLandScapeDialog reads them back, fills the views from the boss settings in StaticInfo and
 * the optional custom window data of BossManager, and then shows the dialog. Dismissing or
 * cancelling clears the flag, restarts boss updates on the game service and discards the window,
 * and the countdown dismisses the window when it reaches zero.
 */
package com.garsanex.android.island.ui.boss;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BossEventWindow extends WindowDialog {
    /**
     * Taken from mParams in createLandScapeDialog; the click handlers read it later for the boss
     * id.
     */
    private Boss mBoss;
    /**
     * Boss settings keyed by the boss id as a String, so createLandScapeDialog looks them up with
     * String.valueOf(mBoss.id()).
     */
    private HashMap<String, Object> mData;

    /**
     * Written on every timer tick with the formatted remaining time.
     */
    TextView mTimerTxt;
    /**
     * Volatile because it is assigned in setupTimer and read inside the Runnable that each tick
     * posts to the UI thread.
     */
    private volatile SimpleTimer mTimer;
    private Params mParams;
    /**
     * Static, so it is shared by all instances: it is set in show() and cleared in onCloseWindow
     * or initDialogFail, and while it is true further show() calls do nothing.
     */
    private static volatile boolean showed;

    /**
     * mParams must be assigned before createDialog, because createLandScapeDialog reads the boss
     * and the time from it.
     */
    public BossEventWindow(Boss _boss, int time) {
        super();
        mData = StaticInfo.instance().getBosses();
        mParams = new Params(_boss, time);
        createDialog();
    }

    /**
     * time is passed on to SimpleTimer as the countdown length in seconds; a second call while a
     * window is open returns without pausing anything.
     */
    public static void show(final Boss _boss, int time) {
        if (showed)
            return;

        showed = true;

        // the game stays paused and untouchable while the window is open
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        // A final copy, so that the anonymous Runnable can capture the non-final parameter.
        final int fTime = time;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                new BossEventWindow(_boss, fTime);
            }
        };
        // View.post runs the Runnable on the UI thread, where Android dialogs have to be created.
        CCDirector.sharedDirector().getOpenGLView().post(r);
    }

    /**
     * Clears the flag when the dialog cannot be built; otherwise no boss window could ever open
     * again.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // The content view must be set before any findViewById call below, or the lookups find
        // nothing.
        dialog().setContentView(R.layout.boss_info_view);
        mBoss = mParams._boss;

        Button closeBtn = (Button) dialog().findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        ServiceLocator.getProfileState().getBossManager();
        // The custom window data is optional per boss; when it is null or lacks a key, the texts
        // from the layout stay as they are.
        HashMap<String, Object> customeData = BossManager.getCustomeWindowsData(mBoss.id());
        if (customeData != null)
        {
            if (customeData.containsKey("event_window"))
            {
                // The "event_window" entry is a nested map of string ids; "time_remain_text"
                // replaces the label next to the timer.
                HashMap<String, Object> eventWindow = (HashMap<String, Object>) customeData.get("event_window");
                if (eventWindow.containsKey("time_remain_text"))
                {
                    TextView textView = (TextView) dialog().findViewById(R.id.remainTextView1);
                    textView.setText(Game.getStringById((String) eventWindow.get("time_remain_text")));
                }
            }
        }

        // createWindow calls containsKey on this map at once, so every boss id shown here needs an
        // entry in the boss settings.
        createWindow((HashMap<String, Object>) mData.get(String.valueOf(mBoss.id())), mParams.time);
        // Dismissing and cancelling both end in onCloseWindow, so closing by the close button, by
        // the back key or by the timer all release the flag.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onCloseWindow();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                onCloseWindow();
            }
        });

        // Shown only after the content and all listeners are in place, so the show listener can
        // run appear().
        dialog().show();
    }

    /**
     * dismiss() fires the dismiss listener, which performs the cleanup in onCloseWindow.
     */
    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Clears the single-window flag first, so a later show() can open a new window, then restarts
     * boss updates and releases the window.
     */
    private void onCloseWindow() {
        showed = false;
        ServiceLocator.getGameService().startBossUpdate();
        discard();
    }

    /**
     * Each optional key in winParams fills one view; keys that are absent leave the layout
     * defaults in place, except the award block, which is hidden.
     */
    private void createWindow(HashMap<String, Object> winParams, int time) {
        if ( winParams.containsKey("title") ) {
            TextView titleTxt = (TextView) dialog().findViewById(R.id.titleWindow);
            TextView nameTxt = (TextView) dialog().findViewById(R.id.underAvaterTxt);
            // The same string id is used both for the window title and for the name under the
            // avatar.
            String bossName = Game.getStringById((String) winParams.get("title"));
            titleTxt.setText(bossName);
            nameTxt.setText(bossName);
        }

        if ( winParams.containsKey("replica") ) {
            TextView descTxt = (TextView) dialog().findViewById(R.id.topDescText);
            descTxt.setText(Game.getStringById((String) winParams.get("replica")));
        }

        if ( winParams.containsKey("award_replica") ) {
            TextView bottomMainTxt = (TextView) dialog().findViewById(R.id.bottomDescText);
            bottomMainTxt.setText(Game.getStringById((String) winParams.get("award_replica")));
        }

       {
            Button button = (Button) dialog().findViewById(R.id.infoButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    // Opens the FAQ with its default page; BossFaqWindow ignores the call if a FAQ
                    // window is already open.
                    BossFaqWindow.show();
                }
            });
       }

        if (winParams.containsKey("picture")) {
            String imageName = (String) winParams.get("picture");
            ImageView boss_icon = (ImageView) dialog().findViewById(R.id.avatarImageView);
            try {
                // A failed asset read is only logged, and the avatar view keeps whatever the
                // layout gives it.
                boss_icon.setImageBitmap(BitmapHelpers.readBitmapfromAssets(imageName));
            } catch (Exception e) {
                Log.e("BossEventWindow", "icon lost");
            }

        }

        {
            ServiceLocator.getProfileState().getBossManager();
            HashMap<String, Object> customeData = BossManager.getCustomeWindowsData(mBoss.id());
            if (customeData != null)
            {
                if (customeData.containsKey("event_window"))
                {
                    HashMap<String, Object> eventWindow = (HashMap<String, Object>) customeData.get("event_window");
                    // The label of the attack button comes from the "attack_button" id in the same
                    // "event_window" map that sets the timer label.
                    TextView button1 = (TextView) dialog().findViewById(R.id.button1TextView);
                    button1.setText(Game.getStringById((String) eventWindow.get("attack_button")));
                }
            }
        }

        ImageView glass_avatar = (ImageView) dialog().findViewById(R.id.glassImageView);
        try {
            glass_avatar.setImageBitmap(BitmapHelpers.readBitmapfromAssets("glassAvatar.png"));
        } catch (Exception e) {
            Log.e("BossEventWindow", "icon lost");
        }

        ImageView award_picture = (ImageView) dialog().findViewById(R.id.awardPicture);
        try {
            // The award picture name comes from "picture_award" in the boss settings; a failed
            // load is logged like the other images.
            award_picture.setImageBitmap(BitmapHelpers.readBitmapfromAssets((String) winParams.get("picture_award")));
        } catch (Exception e) {
            Log.e("BossEventWindow", "icon lost");
        }

        award_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // The title and description ids are built from the boss id; for boss id 7 these
                // are boss_7_chest_title and boss_7_chest_desc.
                String title = Game.getStringById("boss_"+mBoss.id() + "_chest_title");
                String desc = Game.getStringById("boss_"+mBoss.id() + "_chest_desc");

                HashMap<String, Object> bossSettings = (HashMap<String, Object>) StaticInfo.instance().getBosses().get(mBoss.id());

                String chestIcon = "";
                ArrayList<HashMap<String, Object>> reward = null;
                // When no settings are found, the chest window gets an empty icon path and a null
                // reward list.
                if (bossSettings != null) {
                    // Builds the icon path from the settings, so a chest_icon of "gold" gives
                    // icons/resources/gold.png.
                    chestIcon =  "icons/resources/" + bossSettings.get("chest_icon") + ".png";
                    reward = (ArrayList<HashMap<String, Object>>) bossSettings.get("possible_award");
                }

                BonusChestInfoWindow.show(title, desc, chestIcon, reward);
            }
        });

        // This must be assigned before setupTimer, because every timer tick writes to mTimerTxt.
        mTimerTxt = (TextView) dialog().findViewById(R.id.timerView);

        setupTimer(time);

        RelativeLayout awardRelLayout = (RelativeLayout) dialog().findViewById(R.id.award_container);

        // Without "base_award" the whole award container is hidden; with it, each currency and XP
        // row is shown only when its total is above zero.
        if (winParams.containsKey("base_award")) {

            awardRelLayout.setVisibility(View.VISIBLE);

            HashMap<String, Object> baseParams = (HashMap<String, Object>) winParams.get("base_award");

            // Each total is its count plus an optional extra_win_count; a count of 100 with an
            // extra of 50 shows 150.
            HashMap<String, Object> value = (HashMap) baseParams.get("money1");
            int count1 = AndroidHelpers.getIntValue(value.get("count"));
            if (value.containsKey("extra_win_count"))
                count1 += AndroidHelpers.getIntValue(value.get("extra_win_count"));

            value = (HashMap) baseParams.get("money2");
            int count2 = AndroidHelpers.getIntValue(value.get("count"));
            if (value.containsKey("extra_win_count"))
                count2 += AndroidHelpers.getIntValue(value.get("extra_win_count"));
            // Only money2 is multiplied, and only when both keys are present and the flag is true;
            // count 20 plus extra 10 with awardMultiplier [3] shows 90.
            if (winParams.containsKey("awardMultiplier") && winParams.containsKey("multiplyExtraWinCount") &&
                    AndroidHelpers.getBooleanValue(winParams.get("multiplyExtraWinCount")))
            {
                int multiplier =  AndroidHelpers.getIntValue(((ArrayList<Object>)winParams.get("awardMultiplier")).get(0));
                count2 *= multiplier;
            }

            value = (HashMap) baseParams.get("exp");
            int exp = AndroidHelpers.getIntValue(value.get("count"));
            if (value.containsKey("extra_win_count"))
                exp += AndroidHelpers.getIntValue(value.get("extra_win_count"));

            TextView textView = (TextView) awardRelLayout.findViewById(R.id.money1_text);
            RelativeLayout layout = (RelativeLayout) awardRelLayout.findViewById(R.id.money1_layout);

            // A total of zero or below hides the row instead of showing 0.
            if (count1 > 0) {
                textView.setText( String.valueOf(count1) );
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }

            textView = (TextView) awardRelLayout.findViewById(R.id.money2_text);
            layout = (RelativeLayout) awardRelLayout.findViewById(R.id.money2_layout);

            if (count2 > 0) {
                textView.setText( String.valueOf(count2) );
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }

            textView = (TextView) awardRelLayout.findViewById(R.id.xp_text);
            layout = (RelativeLayout) awardRelLayout.findViewById(R.id.xp_layout);

            if (exp > 0) {
                textView.setText( String.valueOf(exp) );
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }

        } else {
            awardRelLayout.setVisibility(View.GONE);
        }

        Button button = (Button) dialog().findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attack();
            }
        });

    }

    /**
     * Dismisses first, which runs onCloseWindow and clears the flag, then either opens battle
     * creation for a registered player or asks for registration.
     */
    private void attack()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        dialog().dismiss();

        if (ServiceLocator.getSocial().isPlayerRegistered()) {

            BattleCreateWindow.show(mBoss);
        }
        else
        {
            String title = Game.getStringById(R.string.warningTitleText);
            String message = Game.getStringById(R.string.not_regist_boss_alert_text);

            ServiceLocator.getProfileState().getBossManager();
            HashMap<String, Object> customeData = BossManager.getCustomeWindowsData(mBoss.id());
            if (customeData != null)
            {
                if (customeData.containsKey("registration_window"))
                {
                    HashMap<String, Object> eventWindow = (HashMap<String, Object>) customeData.get("registration_window");
                    // The custom "registration_window_text" id replaces the default warning
                    // message when it is present.
                    if (eventWindow.containsKey("registration_window_text") == true)
                    {
                        message = Game.getStringById((String) eventWindow.get("registration_window_text"));
                    }
                }
            }


            AlertLayer.showAlert(
                    title,
                    message,
                    Game.getStringById(R.string.actionSocReg),
                    new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                // After registration succeeds, the register window's callback opens battle
                // creation for the same boss.
                RegisterWindow.show(new RegisterWindow.RegisterListener() {
                    @Override
                    public void showWindow() {

                        BattleCreateWindow.show(mBoss);
                    }
                });
                        }
                    },
                    null,
                    null
            );
        }
    }

    /**
     * Each timer update is sent to the UI thread with runOnUiThread, because it touches the views;
     * when the remaining time reaches 0, the dialog is dismissed, and the text is still updated on
     * that same tick.
     */
    private void setupTimer(int sec) {
        mTimer = new SimpleTimer(sec, true, new SimpleTimer.TimerUpdateListener() {

            @Override
            public void onTimerUpdate() {

                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mTimer != null) {

                            if (mTimer.getTimer() == 0) {
                                dialog().dismiss();
                            }

                            String _timer = mTimer.toString();
                            mTimerTxt.setText(_timer);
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
     * Holds the constructor arguments until createLandScapeDialog runs; the defaults of -1 and
     * null are always replaced by the constructor.
     */
    private class Params
    {
        public int time = -1;
        public Boss _boss = null;

        public Params(Boss boss, int _time)
        {
            _boss = boss;
            time = _time;
        }
    }

}
