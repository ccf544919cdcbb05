/*
 * Shows a single options dialog over the cocos2d game, in which sound, music, graphics detail,
 * animation and screen rotation can be toggled, and from which the notification panel can be
 * opened. show() uses the static showed flag to refuse a second dialog, pauses the director, and
 * builds the dialog on the view's thread. Each toggle flips a value held by SoundSystem, the
 * graphics service or WindowsManager, then refreshes that button's image and label from the stored
 * value. Dismissing the dialog clears the flag and discards the panel through the GL view's event
 * queue.
 */
package com.garsanex.android.island;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.OptionsNotificationPanel;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowsManager;

import org.cocos2d.nodes.CCDirector;

public class OptionsPanel extends WindowDialog {
    /**
     * Single-instance guard. It is set in show() and cleared only by initDialogFail() or by the
     * runnable queued on dismiss, so a show() call made after dismissal but before that runnable
     * runs still returns early.
     */
    private static boolean showed = false;

    public static void show(){
        if(showed) {
            return;
        }
        // The flag is set before the post, so a second call that arrives before the constructor
        // has run is also ignored.
        showed = true;

        CCDirector.sharedDirector().pause();
        // The constructor is posted to the GL view's thread because it creates and touches Android
        // widgets, which must be built on the thread that owns the views.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new OptionsPanel();
            }
        });
    }

    public OptionsPanel() {
        createDialog();
    }

    /**
     * Clears the guard so that a later show() can retry after the dialog failed to initialise.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Tab ids start at 1 so that the default 0 in activeTab matches none of them. The first
     * setActiveTab call is therefore never skipped by its equality check.
     */
    private static final int TAB_GENERAL = 1;
    private static final int TAB_VK = 2;
    private static final int TAB_VK_WAIT = 3;
    private static final int TAB_VK_IN = 4;
    private static final int TAB_VK_OUT = 5;

    private RelativeLayout generalLayout;
    private RelativeLayout vkLayoutAuthorized;
    private RelativeLayout vkLayoutNotAuthorized;
    private RelativeLayout waitLayout;
    private Button soundButton;
    private Button musicButton;
    private Button hidetailButton;
    private Button animButton;
    private Button notifButton;
    private Button orientButton;
    private Button logInButton;
    private Button logOutButton;

    private TextView musicText;
    private TextView soundText;
    private TextView hidetailText;
    private TextView animText;
    private TextView orientText;
    private TextView notifText;

    private ImageView userAvatar;
    private TextView userName;
    private TextView userSurname;

    private int activeTab;

    @Override
    public void createLandScapeDialog() {
        // The content view must be set first, because every findViewById below searches this
        // layout and would return null before it.
        dialog().setContentView(R.layout.options_view);

        waitLayout = (RelativeLayout)dialog().findViewById(R.id.waitLayout);
        generalLayout = (RelativeLayout)dialog().findViewById(R.id.general_layout);
        vkLayoutAuthorized = (RelativeLayout)dialog().findViewById(R.id.vk_layout_autorised);
        vkLayoutNotAuthorized = (RelativeLayout)dialog().findViewById(R.id.vk_layout_not_autorised);

        createRadioGroup();
        createGeneralTab();

        // The tab bar is hidden, and the general layout is shown directly rather than through
        // setActiveTab, so activeTab stays 0 here.
        RadioGroup rg = (RadioGroup) dialog().findViewById(R.id.tabs);
        rg.setVisibility(View.GONE);

        vkLayoutAuthorized.setVisibility(View.GONE);
        vkLayoutNotAuthorized.setVisibility(View.GONE);
        waitLayout.setVisibility(View.GONE);

        dialog().findViewById(R.id.general_layout).setVisibility(View.VISIBLE);

        Button butClose = (Button) dialog().findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        });

        // Clearing the flag and discarding the panel are queued on the GL view rather than run
        // here on the dialog's thread. Until that runnable runs, show() still treats the panel as
        // open.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        discard();
                    }
                });
            }
        });

        // Cancelling, from the back key or an outside touch, takes the same route as the close
        // button: a click sound followed by dismiss(), which then triggers the dismiss listener
        // above.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        actionClose();
                    }
                });
            }
        });

        dialog().show();
    }

    private void createRadioGroup() {
        RadioButton rb = (RadioButton)dialog().findViewById(R.id.RB1);
        // RB1 is checked to match the general layout that is visible at start.
        rb.setChecked(true);
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(TAB_GENERAL);
            }
        });

        rb = (RadioButton)dialog().findViewById(R.id.RB2);
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(TAB_VK);
            }
        });
    }

    /**
     * Each control is first given the "on" image and text, and then its update method replaces
     * them with the stored state. The notification button has no state, so it keeps its fixed
     * image and title.
     */
    private void createGeneralTab() {
        musicButton = (Button) dialog().findViewById(R.id.but_music);
        musicButton.setBackgroundResource(R.drawable.service_music_on);
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSwitchMusic();
            }
        });

        musicText = (TextView) dialog().findViewById(R.id.but_music_text);
        musicText.setText(R.string.actionMusicOnHint);
        updateMusic();

        soundButton = (Button) dialog().findViewById(R.id.but_sound);
        soundButton.setBackgroundResource(R.drawable.service_sound_on);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSwitchSound();
            }
        });

        soundText = (TextView) dialog().findViewById(R.id.but_sound_text);
        soundText.setText(R.string.actionSoundOnHint);
        updateSound();

        hidetailButton = (Button) dialog().findViewById(R.id.but_hidetail);
        hidetailButton.setBackgroundResource(R.drawable.service_graphics_hi);
        hidetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSwitchGraphicsDetail();
            }
        });

        hidetailText = (TextView) dialog().findViewById(R.id.but_hidetail_text);
        hidetailText.setText(R.string.actionGraphicsHiHint);
        updateGraphicsDetail();

        animButton = (Button) dialog().findViewById(R.id.but_profit);
        animButton.setBackgroundResource(R.drawable.service_anim_on);
        animButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSwitchAnim();
            }
        });

        animText = (TextView) dialog().findViewById(R.id.but_anim_text);
        animText.setText(Game.getStringById(R.string.actionAnimOn));
        updateAnim();

        notifButton = (Button) dialog().findViewById(R.id.but_built);
        notifButton.setBackgroundResource(R.drawable.service_notif);
        notifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOpenNotificationPanel();
            }
        });

        notifText = (TextView) dialog().findViewById(R.id.but_notif_text);
        notifText.setText(Game.getStringById(R.string.optionsNotificationTitleText));

        orientButton = (Button) dialog().findViewById(R.id.but_orient);
        orientButton.setBackgroundResource(R.drawable.service_rotation_on);
        orientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSwitchOrientation();
            }
        });

        orientText = (TextView) dialog().findViewById(R.id.but_orient_text);
        orientText.setText(Game.getStringById(R.string.option_switch_orientation_disable_text));
        updateOrient();
    }

    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Maps the stored flag to a pair of resources. For example, if isMusicOn() returns false, the
     * button gets service_music_off and the label gets actionMusicOffHint.
     */
    private void updateMusic() {
        boolean musicOn = SoundSystem.isMusicOn();
        int musicTextId = musicOn ? R.string.actionMusicOnHint : R.string.actionMusicOffHint;
        int musicImgId = musicOn ? R.drawable.service_music_on : R.drawable.service_music_off;
        musicButton.setBackgroundResource(musicImgId);
        musicText.setText(musicTextId);
    }

    private void updateSound() {
        boolean soundOn = SoundSystem.isSoundOn();
        int soundTextId = soundOn ? R.string.actionSoundOnHint : R.string.actionSoundOffHint;
        int soundImgId = soundOn ? R.drawable.service_sound_on : R.drawable.service_sound_off;
        soundButton.setBackgroundResource(soundImgId);
        soundText.setText(soundTextId);
    }

    private void updateGraphicsDetail() {
        boolean hidetailOn = ServiceLocator.getGraphicsService().isHiDetailed();
        int hidetailTextId = hidetailOn ? R.string.actionGraphicsHiHint : R.string.actionGraphicsLowHint;
        int hidetailImgId = hidetailOn ? R.drawable.service_graphics_hi : R.drawable.service_graphics_low;
        hidetailButton.setBackgroundResource(hidetailImgId);
        hidetailText.setText(hidetailTextId);
    }

    private void updateAnim() {
        boolean animOn = ServiceLocator.getGraphicsService().isAnimEnable();
        int animTextId = animOn ? R.string.actionAnimOn : R.string.actionAnimOff;
        int animImgId = animOn ? R.drawable.service_anim_on : R.drawable.service_anim_off;
        animButton.setBackgroundResource(animImgId);
        animText.setText(Game.getStringById(animTextId));
    }

    /**
     * The label describes what a press will do. When canRotate() is true, the label reads the
     * "disable" text and the image is service_rotation_on. When it is false, the label reads the
     * "enable" text and the image is service_rotation_horizontal.
     */
    private void updateOrient() {
        boolean rotateOn = WindowsManager.getInstance().canRotate();
        int rotateTextId = rotateOn ? R.string.option_switch_orientation_disable_text : R.string.option_switch_orientation_enable_text;
        int rotateImgId = rotateOn ? R.drawable.service_rotation_on : R.drawable.service_rotation_horizontal;
        orientButton.setBackgroundResource(rotateImgId);
        orientText.setText(Game.getStringById(rotateTextId));
    }

    /**
     * The switch happens before updateMusic(), so the refresh reads the new state and the label
     * matches it.
     */
    private void actionSwitchMusic() {
        SoundSystem.switchMusic();
        updateMusic();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchSound() {
        SoundSystem.switchSound();
        updateSound();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    /**
     * The current value is read and its negation is written back, and only then is the button
     * refreshed from the service.
     */
    private void actionSwitchGraphicsDetail() {
        boolean hiDetailed = ServiceLocator.getGraphicsService().isHiDetailed();
        ServiceLocator.getGraphicsService().setHiDetailed(!hiDetailed);
        updateGraphicsDetail();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    private void actionSwitchAnim() {
        boolean animEnable = ServiceLocator.getGraphicsService().isAnimEnable();
        ServiceLocator.getGraphicsService().setAnimEnable(!animEnable);
        updateAnim();
        SoundSystem.playSound(R.raw.mouse_click);
    }

    /**
     * The options dialog is dismissed first, and the notification panel's show() is then queued on
     * the GL view. This dismissal also runs the dismiss listener, which clears showed and discards
     * this panel.
     */
    private void actionOpenNotificationPanel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();

        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                OptionsNotificationPanel.show();
            }
        });
    }

    private void actionSwitchOrientation() {
        SoundSystem.playSound(R.raw.mouse_click);

        boolean canRotation = WindowsManager.getInstance().canRotate();
        WindowsManager.getInstance().setRotateEnabled(!canRotation);
        // Logs the value that was just set, the negation of the old value, not the previous state.
        LogManager.instance().logEvent("event_orientation_keep_rotation", "canRotation", !canRotation);
        updateOrient();
    }

    /**
     * Repeated clicks on the same tab return immediately. TAB_VK is not a layout of its own; it
     * resolves by recursion to TAB_VK_WAIT when VK is connected and to TAB_VK_OUT when it is not.
     * For example, with activeTab 1 and tab 2 while connected: activeTab becomes 2 and the general
     * layout is hidden, then the recursive call sets activeTab to 3 and shows the wait layout.
     */
    private void setActiveTab(int tab) {
        if(tab == activeTab) {
            return;
        }
        activeTab = tab;
        if(activeTab == TAB_GENERAL) {
            generalLayout.setVisibility(View.VISIBLE);
            vkLayoutAuthorized.setVisibility(View.GONE);
            vkLayoutNotAuthorized.setVisibility(View.GONE);
            waitLayout.setVisibility(View.GONE);
        } else {
            // Every tab other than general hides the general layout, including the intermediate
            // TAB_VK pass.
            generalLayout.setVisibility(View.GONE);
        }
        if(activeTab == TAB_VK) {
            if(SocialHelper.isVkConnected()) {
                setActiveTab(TAB_VK_WAIT);
            } else {
                setActiveTab(TAB_VK_OUT);
            }
        } else if(activeTab == TAB_VK_WAIT) {
            // INVISIBLE rather than GONE keeps the space of the authorized layout while the wait
            // layout is shown.
            vkLayoutAuthorized.setVisibility(View.INVISIBLE);
            vkLayoutNotAuthorized.setVisibility(View.GONE);
            waitLayout.setVisibility(View.VISIBLE);
        } else if(activeTab == TAB_VK_IN) {
            vkLayoutAuthorized.setVisibility(View.VISIBLE);
            vkLayoutNotAuthorized.setVisibility(View.GONE);
            waitLayout.setVisibility(View.GONE);
        } else if(activeTab == TAB_VK_OUT) {
            vkLayoutAuthorized.setVisibility(View.GONE);
            vkLayoutNotAuthorized.setVisibility(View.VISIBLE);
            waitLayout.setVisibility(View.GONE);
        }
    }

}
