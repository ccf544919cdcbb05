/*
 * Drives the social-network part of an award dialog shown for a level-up or an achievement. On
 * construction it inflates the social cell into the dialog's social layout, hooks the Facebook
 * icon to a connect-and-post call, and subscribes three observers to registration-change
 * notifications. Each notification, like the initial setup, re-runs the panel refresh through a
 * post on the OpenGL view. The refresh reads profile flags and connection state to choose the
 * caption, check marks, button visibility and whether the whole block is hidden, then broadcasts
 * NotifyUpdateWindows. The owner must call onOk when the dialog closes: it posts the Facebook
 * story when allowed and is the only place the observers are unregistered.
 */
package com.garsanex.android.island.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialHelper;

import org.cocos2d.nodes.CCDirector;

public class SocPostNode {

    private int achivLevel;
    private String achivName;
    /**
     * Kept so onOk can unregister exactly the instances that were added; filled in createSocNode.
     */
    NotificationObserver[] observers;
    /**
     * Set only by the deferred refresh, so it stays false until the first posted update has run.
     */
    private boolean _hidden = false;
    private int locale = -1;
    private static int LOCALE_DEFAULT = -1;
    private static int LOCALE_PORTUGUESE = 1;
    private static int LOCALE_RUSSIAN = 2;
    /**
     * Picks which Facebook story onOk posts: level-up with award and both money values, or
     * achievement with name and award.
     */
    private boolean isLevelUp = true;
    private Dialog dialog;

    /**
     * Award and money values are only forwarded to the Facebook post in onOk; the achievement path
     * leaves both money values at 0.
     */
    int _award;
    long _money1, _money2;

    public SocPostNode(Dialog dialog, int award, long money1, long money2) {
        isLevelUp = true;
        createSocNode(dialog, award,money1, money2);
    }

    public SocPostNode(Dialog dialog, String achivName, int award) {
        isLevelUp = false;
        this.achivName = achivName;
        createSocNode(dialog, award);
    }

    private void createSocNode(Dialog dialog1, int award) {
        createSocNode(dialog1, award, 0, 0);
    }

    /**
     * Requires the dialog to contain social_layout and, once social_cell is added, the facebook
     * view; lookups are used without null checks, so a missing id throws NullPointerException.
     */
    private void createSocNode(Dialog dialog1, int award, long money1, long money2) {
        dialog = dialog1;
        _award = award;
        _money1 = money1;
        _money2 = money2;
        observers = new NotificationObserver[3];
        NotificationCenter notificationCenter = NotificationCenter.defaultCenter();
        // Every observer only schedules a full refresh, so a change to any one registration
        // re-evaluates the whole panel.
        observers[0] = new NotificationObserver("NOTIFICATION_FBREGISTRATION_CHANGED") {
            @Override
            public void onMessage(Object sender, Object param) {updateSocial();}
        };
        observers[1] = new NotificationObserver("NOTIFICATION_TWITTERREGISTRATION_CHANGED") {
            @Override
            public void onMessage(Object sender, Object param) {updateSocial();}
        };
        observers[2] = new NotificationObserver(" NOTIFICATION_VKREGISTRATION_CHANGED") {
            @Override
            public void onMessage(Object sender, Object param) {updateSocial();}
        };

        notificationCenter.addObserver(observers[0]);
        notificationCenter.addObserver(observers[1]);
        notificationCenter.addObserver(observers[2]);

        // The cell is inflated with attachToRoot false and then added explicitly, so it takes its
        // layout params from node but is attached only once.
        RelativeLayout node = (RelativeLayout) dialog1.findViewById(R.id.social_layout);
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        (node).addView(inflater.inflate(R.layout.social_cell, node, false));

        // The click does not refresh the panel itself; refreshes come only from the observers and
        // the initial call below.
        ImageView imageView = (ImageView) dialog.findViewById(R.id.facebook);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialHelper.facebookConnectAndWallWrite();
            }
        });

        // The first refresh is deferred too, so _hidden and the panel's visibility are not settled
        // when the constructor returns.
        updateSocial();
    }

    /**
     * Views are touched only inside the posted Runnable, which lets notification callbacks request
     * a refresh from any thread.
     */
    private void updateSocial() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                realUpdateSocial();
            }
        });
    }

    private void realUpdateSocial()
    {
        // Each invite bit is tested with a nonzero check; invited needs both the Facebook and
        // Twitter bits, plus the VK bit in the Russian branch. For example, flags 0x300 gives
        // invited true in the default locale, while 0x200 alone gives false.
        boolean fb_invited = (ServiceLocator.getProfileState().getFlags() & 0x200) > 0;
        boolean twitter_invited = (ServiceLocator.getProfileState().getFlags() & 0x100) > 0;
        boolean vk_invited = (ServiceLocator.getProfileState().getFlags() & 0x800) > 0;
        boolean invited = fb_invited && twitter_invited;

        boolean connected_facebook = SocialHelper.isFacebookConnected();
        boolean connected_twitter = SocialHelper.isTwitterConnected();
        boolean connected_vk = false;

        // locale stays -1, the default locale, so VK is not checked here.
        if (locale == LOCALE_RUSSIAN)
        {
            connected_vk = SocialHelper.isVkConnected();
            invited = invited && vk_invited;
        }

        RelativeLayout captionLayout = (RelativeLayout)dialog.findViewById(R.id.caption_box);
        TextView caption = (TextView) captionLayout.findViewById(R.id.caption);

        // Can only be true in the default locale with both Facebook and Twitter connected; it
        // hides the caption and, through _hidden, the whole social layout.
        boolean already_logged = locale == LOCALE_DEFAULT && connected_facebook && connected_twitter;

        captionLayout.setVisibility(already_logged ? View.GONE : View.VISIBLE);

        // Visibility was just set from already_logged, so this test equals invited &&
        // !already_logged.
        if (invited && captionLayout.getVisibility() == View.VISIBLE)
            caption.setText(Game.getStringById(R.string.awards_window_repeated_log_in_message));
        else
            caption.setText(Game.getStringById(R.string.awards_window_log_in_message));

        _hidden = already_logged;


        RelativeLayout facebook_box = (RelativeLayout)dialog.findViewById(R.id.facebook_box);
        RelativeLayout twitter_box = (RelativeLayout)dialog.findViewById(R.id.twitter_box);

        // The Facebook check mark appears only when connected and post permission is granted; the
        // permission query is skipped when not connected.
        boolean checkPermission = connected_facebook;
        if (connected_facebook)
            checkPermission = Facebook3.isPostPermissionGranted();

        final ImageView fb_check1 = (ImageView) dialog.findViewById(R.id.facebook_check_1);
        if (checkPermission)
            fb_check1.setVisibility(View.VISIBLE);
        else
            fb_check1.setVisibility(View.GONE);

        // Once Twitter is connected its box is hidden, so only unconnected networks offer a login.
        twitter_box.setVisibility(connected_twitter ? View.GONE : View.VISIBLE);

        final CheckBox orkutCheckBox = (CheckBox) dialog.findViewById(R.id.orkut_checkbox);

        Button vk_button = (Button) dialog.findViewById(R.id.orkut);
        if (locale == LOCALE_RUSSIAN)
        {
            vk_button.setBackgroundResource(R.drawable.vk_button);
            // When VK is already connected no click listener is set; otherwise a click starts VK
            // connect-and-post and pre-checks the box.
            vk_button.setOnClickListener(!connected_vk ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialHelper.vkConnectAndWallWrite();
                    orkutCheckBox.setChecked(true);
                }
            } : null);

            // INVISIBLE rather than GONE keeps the checkbox's space in the layout while VK is
            // unconnected.
            orkutCheckBox.setVisibility(connected_vk ? View.VISIBLE : View.INVISIBLE);

            // The checkbox mirrors a profile preference and writes it back on each click.
            boolean checked = ServiceLocator.getProfileState().isLevelUpVKChecked();
            orkutCheckBox.setChecked(checked);
            orkutCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceLocator.getProfileState().setLevelUpVKChecked(orkutCheckBox.isChecked());
                }
            });
        }

        RelativeLayout socialLayout = (RelativeLayout)dialog.findViewById(R.id.social_layout);
        socialLayout.setVisibility(_hidden ? View.GONE : View.VISIBLE);

        // Sent after every refresh so windows listening for it can react to the changed
        // visibility.
        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
    }

    /**
     * The story is posted only if state is true and Facebook is connected with post permission,
     * and it runs later on the OpenGL view queue. Observers are removed in every case, so call
     * this once when the dialog closes; without it they keep refreshing this dialog.
     */
    public void onOk(boolean state)
    {
        boolean connected_facebook = SocialHelper.isFacebookConnected();
        boolean connected_twitter = SocialHelper.isTwitterConnected();
        boolean checkPermission = connected_facebook;
        if (connected_facebook)
            checkPermission = Facebook3.isPostPermissionGranted();
        if(checkPermission && state){
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    if(isLevelUp)
                        SocialHelper.levelUpFacebook(_award, _money1, _money2);
                    else
                        SocialHelper.gotAchievFacebook(achivName,_award);
                }
            });
        }
        NotificationCenter.defaultCenter().removeObserver(observers[0]);
        NotificationCenter.defaultCenter().removeObserver(observers[1]);
        NotificationCenter.defaultCenter().removeObserver(observers[2]);
    }

    /**
     * Reflects the last completed refresh, not a live check; it is false before the first deferred
     * refresh runs.
     */
    public boolean isHidden() {
        return _hidden;
    }
}
