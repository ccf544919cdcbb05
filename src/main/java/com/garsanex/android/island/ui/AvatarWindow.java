/*
 * Lets the player pick one of eight avatars and saves the choice through the social manager.
 * show() sets a static guard, turns off touch dispatch, pauses the director and builds the window
 * on the view's UI queue. The setup reads the stored avatar as a 1-based number, checks the
 * matching radio button and shows its check mark. Tapping an avatar moves the check mark and
 * records its index in activeTab, and confirming writes that index plus one back only if it
 * differs from the stored value. Either button dismisses the dialog, and the dismiss listener
 * clears the guard.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class AvatarWindow extends WindowDialog {
    /**
     * Static guard: while true, show() returns at once, so only one avatar window can be open; it
     * is cleared on dismiss or when dialog creation fails.
     */
    private static boolean showed = false;

    public static void show()
    {
        if (showed)
            return;

        showed = true;
        // Touch dispatch to the game scene is switched off and the director paused before the
        // dialog is built, so the game does not react while the window is open.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                AvatarWindow window = new AvatarWindow();
            }
        });
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.avatar_view);

        Button but = (Button) dialog().findViewById(R.id.but_close);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        // Both arrays are in the same order, so index i links the i-th avatar radio button to its
        // check-mark image and to activeTab.
        final int[] tabid = {R.id.ava1, R.id.ava2, R.id.ava3, R.id.ava4, R.id.ava5, R.id.ava6, R.id.ava7, R.id.ava8};
        final int[] checkid = {R.id.checkAva1, R.id.checkAva2, R.id.checkAva3, R.id.checkAva4, R.id.checkAva5, R.id.checkAva6, R.id.checkAva7, R.id.checkAva8};
        View.OnClickListener l = new View.OnClickListener() {
            public void onClick(View v) {
                // The tapped view's id is looked up in tabid; all check marks are hidden first and
                // then only the match is shown, so exactly one stays visible.
                for (int i = 0; i < tabid.length; i++)
                    if (tabid[i] == v.getId())
                    {
                        for (int j = 0; j < checkid.length; j++) ((ImageView)dialog().findViewById(checkid[j])).setVisibility(View.INVISIBLE);
                        ((ImageView)dialog().findViewById(checkid[i])).setVisibility(View.VISIBLE);
                        SoundSystem.playSound(R.raw.mouse_click);
                        activeTab = i;
                    }
            }
        };


        String socialAvatar = ServiceLocator.getSocial().myAvatar();
        // The stored avatar is 1-based, so "3" selects index 2; a stored "0" gives -1, which skips
        // the preselection below and leaves activeTab at -1.
        int avatarTabId = Integer.parseInt(socialAvatar) -1;

        for (int i = 0; i < tabid.length; i++)
            ((RadioButton)dialog().findViewById(tabid[i])).setOnClickListener(l);

        RadioGroup group = (RadioGroup) dialog().findViewById(R.id.tabs);
        activeTab = avatarTabId;
        if (avatarTabId >= 0)
        {
            group.check(tabid[avatarTabId]);
            for (int j = 0; j < checkid.length; j++)
                ((ImageView) dialog().findViewById(checkid[j])).setVisibility(View.INVISIBLE);
            ((ImageView) dialog().findViewById(checkid[avatarTabId])).setVisibility(View.VISIBLE);
        }
        // Refreshes the group after the programmatic check so the selected state is drawn.
        group.invalidate();
        group.requestLayout();


        but = (Button) dialog().findViewById(R.id.but_first);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionChoseAvatar();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showed = false;
                discard();
            }
        });
        dialog().show();


    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    private AvatarWindow ()
    {
        createDialog();
    }

    /**
     * Index of the chosen avatar, 0 to 7, or -1 when the stored avatar was "0" and nothing has
     * been tapped yet.
     */
    private int activeTab = 0;


    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Turns activeTab back into the 1-based avatar string and saves it only when it changed; with
     * activeTab -1 this gives "0", which matches a stored "0", so nothing is written.
     */
    private void actionChoseAvatar() {

        SocialManager social = ServiceLocator.getSocial();
        SoundSystem.playSound(R.raw.mouse_click);
        String avatarNumber = String.valueOf(activeTab + 1);

        if ( !social.myAvatar().equals(avatarNumber) )
        {
            // The player's current name and public name are passed back unchanged, so only the
            // avatar field gets a new value.
            social.setPlayerInfo(social.myPlayerName(), social.myPublicName(), avatarNumber, null);
        }

        dialog().dismiss();
    }

}
