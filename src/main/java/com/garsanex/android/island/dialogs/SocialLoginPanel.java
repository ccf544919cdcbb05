/*
 * Adds a social-login cell to an existing dialog and, on request, posts an entry to the connected
 * networks. Construction stores either numeric IDs or a string ID with an index. It then registers
 * three EventBus listeners for registration changes, inflates the cell into social_layout, wires
 * the Facebook and Twitter buttons and picks a layout mode from the language. The constructor and
 * each listener call refreshAsync, which posts refreshViews to update the caption, the check mark,
 * box visibility and the VK controls. syncSocial posts to each registered network and then removes
 * the listeners, after which the panel no longer refreshes on registration changes.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;

public class SocialLoginPanel
{
    /**
     * One listener per registration notification; they are kept so that syncSocial can remove
     * exactly these from the EventBus.
     */
    EventListener notifiers[];
    long entryTag;
    /**
     * Holds uid_upper in numeric mode or separator_index in string mode; ownerKey and entryTag
     * stay 0 in string mode.
     */
    int ownerId;
    long ownerKey;
    /**
     * Chooses between the numeric and the string post calls in syncSocial.
     */
    private boolean useNumericId;
    private String stringId;
    private Dialog dialog;
    /**
     * Copied from the local value change in refreshViews, so it is true exactly when the caption
     * and the social layout are hidden.
     */
    private boolean captionVisible = false;

    static private int MODE_DEFAULT = 0;
    static private int MODE_ALT = 1;
    static private int MODE_ORKUT = 2;


    /**
     * Stays -1 only until initialize sets MODE_ORKUT for the "ru" language or MODE_DEFAULT for any
     * other.
     */
    private int layoutMode = -1;

    public SocialLoginPanel(Dialog dialog, int uid_upper, long uid_lower, long entryTag)
    {
        useNumericId = true;
        initialize(dialog, uid_upper, uid_lower, entryTag);
    }

    public SocialLoginPanel(Dialog dialog, String uidString, int separator_index)
    {
        useNumericId = false;
        stringId = uidString;
        setup(dialog, separator_index);
    }

    private void setup(Dialog dialog, int separator_index)
    {
        // String mode has no key or tag, so zeros are passed and ownerId takes the separator
        // index.
        initialize(dialog, separator_index, 0, 0);
    }

    private void initialize(Dialog dialog, int inSeparatorIndex, long ownerKey, long entryTag)
    {
        this.dialog = dialog;
        ownerId = inSeparatorIndex;
        this.ownerKey = ownerKey;
        this.entryTag = entryTag;

        notifiers = new EventListener[3];

        EventBus bus = EventBus.getInstance();
        notifiers[0] = new EventListener("NOTIFICATION_FBREGISTRATION_CHANGED"){
            @Override
            public void onEvent(Object sender, Object arg1) {
                refreshAsync();
            }
        };
        notifiers[1] = new EventListener("NOTIFICATION_TWITTERREGISTRATION_CHANGED"){
            @Override
            public void onEvent(Object sender, Object arg1) {
                refreshAsync();
            }
        };
        notifiers[2] = new EventListener(" NOTIFICATION_VKREGISTRATION_CHANGED"){
            @Override
            public void onEvent(Object sender, Object arg1) {
                refreshAsync();
            }
        };
        bus.addListener(notifiers[0]);
        bus.addListener(notifiers[1]);
        bus.addListener(notifiers[2]);

        // The cell is inflated without attaching and then added explicitly, so its buttons are
        // found afterwards through dialog.findViewById.
        RelativeLayout layout = (RelativeLayout)dialog.findViewById(R.id.social_layout);
        LayoutInflater inflater = (LayoutInflater)c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View socialCellView = inflater.inflate(R.layout.social_cell, layout, false);
        layout.addView(socialCellView);

        ImageView fbButton = (ImageView)dialog.findViewById(R.id.facebook);
        fbButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SocialSharing.loginFacebook();
            }
        });
        Button twitterButton = (Button)dialog.findViewById(R.id.twitter);
        twitterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SocialSharing.loginTwitter();
            }
        });
        // Only the "ru" language keeps the box with the orkut IDs, which is used for VK; every
        // other language hides it.
        if(IslandGameController.getLanguage().equals("ru"))
        {
            layoutMode = MODE_ORKUT;
        }
        else
        {
            RelativeLayout orkutLayout = (RelativeLayout)dialog.findViewById(R.id.orkut_box);
            orkutLayout.setVisibility(View.GONE);

            layoutMode = MODE_DEFAULT;
        }

        refreshAsync();
    }

    private void refreshAsync()
    {
        c.h().f().post(new Runnable()
        {
            @Override
            public void run()
            {
                refreshViews();
            }
        });
    }

    private void refreshViews()
    {
        // Three bits of the manager flags are tested; secondAchievements needs both the 0x200 and
        // 0x100 bits, and in ORKUT mode also the 0x800 bit.
        boolean second = (ServiceLocator.getManager().getFlags() & 0x00000200) > 0;
        boolean third = (ServiceLocator.getManager().getFlags() & 0x00000100) > 0;
        boolean firstAchievements = (ServiceLocator.getManager().getFlags() & 0x00000800) > 0;
        boolean secondAchievements = second && third;
        boolean registered = SocialSharing.isFacebookRegistered();
        boolean registered_twitter = SocialSharing.isTwitterRegistered();
        boolean doubleRegistered = registered  && registered_twitter;
        boolean registeredOrkut = false;
        if (layoutMode == MODE_ORKUT)
        {
            registeredOrkut = SocialSharing.isVkRegistered();
            secondAchievements &= firstAchievements;
        }

        RelativeLayout captionLayout = (RelativeLayout)dialog.findViewById(R.id.caption_box);
        TextView caption = (TextView)captionLayout.findViewById(R.id.caption);
        // In default mode, having both Facebook and Twitter registered hides the caption and,
        // further down, the whole social layout; in ORKUT mode change is always false, so both
        // stay visible.
        boolean change = (layoutMode == MODE_DEFAULT) && registered && registered_twitter;
        captionLayout.setVisibility(change ? View.GONE : View.VISIBLE);

        // The repeated-login message appears only when secondAchievements holds and the caption
        // has just been made visible; otherwise the normal login message is used.
        if (secondAchievements && captionLayout.getVisibility() == View.VISIBLE)
        {
            caption.setText(IslandGameController.getString(R.string.awards_window_repeated_log_in_message));
        }
        else
        {
            caption.setText(IslandGameController.getString(R.string.awards_window_log_in_message));
        }

        captionVisible = change;

        RelativeLayout fbLayout = (RelativeLayout)dialog.findViewById(R.id.facebook_box);
        RelativeLayout twitterLayout = (RelativeLayout)dialog.findViewById(R.id.twitter_box);

        // A Facebook registration earns the check mark only if Facebook3 also reports a live
        // login.
        if(registered)
            registered = Facebook3.isLoggedIn();

        ImageView check = (ImageView)dialog.findViewById(R.id.facebook_check_1);
        if (registered)
        {
            check.setVisibility(View.VISIBLE);
        }
        else
        {
            check.setVisibility(View.GONE);
        }

        // The Twitter box hides once Twitter is registered, whatever the Facebook state.
        twitterLayout.setVisibility(registered_twitter ? View.GONE : View.VISIBLE);

        final CheckBox orkutCheckbox = (CheckBox)dialog.findViewById(R.id.orkut_checkbox);
        Button orkutButton = (Button)dialog.findViewById(R.id.orkut);
        if(layoutMode == MODE_ORKUT)
        {
            orkutButton.setBackgroundResource(R.drawable.vk_button);

            // When VK is already registered the click listener is removed; otherwise a click
            // starts VK login and pre-checks the sharing box.
            orkutButton.setOnClickListener(registeredOrkut ? null : new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SocialSharing.loginVk();
                    orkutCheckbox.setChecked(true);
                }
            }
            );

            // The checkbox appears only after VK registration and starts from the stored sharing
            // setting; each click writes the new checked state back.
            orkutCheckbox.setVisibility(registeredOrkut ? View.VISIBLE : View.GONE);
            orkutCheckbox.setChecked(ServiceLocator.getManager().isVkSharingEnabled());

            orkutCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceLocator.getManager().setVkSharingEnabled(orkutCheckbox.isChecked());
                }
            });
        }

        RelativeLayout socialLayout = (RelativeLayout)dialog.findViewById(R.id.social_layout);
        socialLayout.setVisibility(change ? View.GONE : View.VISIBLE);

        // Tells other windows to update once this layout has changed.
        EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
    }

    public void syncSocial(boolean share)
    {
        boolean isRegistered = SocialSharing.isFacebookRegistered();
        boolean registered_twitter = SocialSharing.isTwitterRegistered();

        // As in refreshViews, Facebook counts only when it is both registered and logged in.
        if (isRegistered)
        {
            isRegistered = Facebook3.isLoggedIn();
        }

        // Facebook posting also needs share to be true, whereas Twitter below posts whenever it is
        // registered, whatever share is.
        if (isRegistered && share)
        {
            c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(useNumericId)
                        SocialSharing.postToFacebook(ownerId, ownerKey, entryTag);
                    else
                        SocialSharing.postStringToFacebook(stringId, ownerId);
                }
            });
        }

        if (registered_twitter)
        {
            c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The numeric Twitter call takes ints, so ownerKey and entryTag are converted
                    // with CommonUtils.toInt.
                    if(useNumericId)
                        SocialSharing.postToTwitter(ownerId, CommonUtils.toInt(ownerKey), CommonUtils.toInt(entryTag));
                    else
                        SocialSharing.postStringToTwitter(stringId, ownerId);
                }
            });
        }

        final CheckBox orkutCheckbox = (CheckBox)dialog.findViewById(R.id.orkut_checkbox);

        if(layoutMode == MODE_ORKUT)
        {
            boolean registeredOrkut = SocialSharing.isVkRegistered();

            boolean orkutCheckIsVisible = (orkutCheckbox.getVisibility() == View.VISIBLE);
            boolean orkutIsChecked = orkutCheckbox.isChecked();
            // VK posting needs the checkbox to be both visible and checked, and also a current VK
            // registration.
            boolean shouldCheckOrkut = orkutIsChecked && orkutCheckIsVisible;

            if (registeredOrkut && shouldCheckOrkut)
            {
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        if (useNumericId)
                            SocialSharing.postToVk(ownerId, ServiceLocator.getManager().getVkShareValue());
                        else
                            SocialSharing.postStringToVk(stringId, ownerId);
                    }
                });
            }
        }

        // The listeners are removed after the posts are queued, so later registration changes no
        // longer refresh this dialog.
        EventBus bus = EventBus.getInstance();
        for(EventListener listener : notifiers)
            bus.removeListener(listener);

    }

    /**
     * Reflects the last refreshViews that has run; because refreshes are posted, the value can lag
     * just after construction.
     */
    public boolean isCaptionVisible()
    {
        return captionVisible;
    }
}
