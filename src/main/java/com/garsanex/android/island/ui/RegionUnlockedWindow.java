/*
 * Displays a region-unlocked notice with a caller-supplied title and message, guarded so only one
 * can be pending or open at a time. `show()` sets the static flag and posts construction to the
 * OpenGL view, and the constructor stores the text in `Params` before `createDialog()`. Portrait
 * and landscape build the same layout. Depending on whether Facebook is connected with post
 * permission, either a share button row or a plain close row is shown. Dismissal clears the flag
 * and discards the window.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialHelper;

import org.cocos2d.nodes.CCDirector;

public class RegionUnlockedWindow extends WindowDialog {

    private Params mParams;
    /**
     * Set in `show()` and cleared on dismissal or init failure. While it is true, further `show()`
     * calls are dropped.
     */
    static private boolean showed = false;

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createPortraitDialog() {
        // Portrait reuses the landscape layout unchanged.
        createLandScapeDialog();
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.region_unlocked_view);
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();

            }
        });
        // Each close path here ends in `dismiss()`, so this is where the guard is reset and the
        // window discarded.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showed = false;
                discard();
            }
        });

        Button button;
        button = (Button) dialog().findViewById(R.id.but_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this close button plays a click sound; the row buttons dismiss silently.
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        TextView title = (TextView)dialog().findViewById(R.id.title);
        TextView message = (TextView)dialog().findViewById(R.id.info_text);

        title.setText(mParams.title);
        message.setText(mParams.message);

        // Must run after `setContentView`, because it looks up the button rows inside the inflated
        // layout.
        updateSocial();

        dialog().show();
    }

    public RegionUnlockedWindow(String title, String message){
        mParams = new Params(title, message);
        // `mParams` is assigned first because `createDialog()` leads to the layout code that reads
        // it.
        createDialog();
    }

    private class Params
    {
        public String title;
        public String message;

        public Params(String title_, String message_) {
            title = title_;
            message = message_;
        }
    }

    private void updateSocial() {
        // Both a connected Facebook session and granted post permission are required. Otherwise
        // only the close row is shown.
        boolean facebookConn = SocialHelper.isFacebookConnected() && Facebook3.isPostPermissionGranted();
        if (facebookConn) {
            dialog().findViewById(R.id.button1_layout).setVisibility(View.VISIBLE);
            dialog().findViewById(R.id.button2_layout).setVisibility(View.GONE);
            Button buttonSendRequest = (Button) dialog().findViewById(R.id.but_first);
            buttonSendRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares the unlock through the social helper, then closes the dialog.
                    SocialHelper.facebookUnlockRegion();
                    dialog().dismiss();
                }
            });
        }
        else {
            dialog().findViewById(R.id.button1_layout).setVisibility(View.GONE);
            dialog().findViewById(R.id.button2_layout).setVisibility(View.VISIBLE);


            Button buttonClose = (Button) dialog().findViewById(R.id.but_second);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog().dismiss();
                }
            });
        }
    }

    public static void show(final String title, final String message){
        if (showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new RegionUnlockedWindow(title, message);
            }
        });
    }
}
