/*
 * Collects a player name and an island name and submits them as the player's profile. `show()`
 * sets a static guard and posts construction to the OpenGL view. The layout prefills the island
 * name, trims both fields whenever focus is lost or the keyboard is closed with back, and swallows
 * Enter key events. `onOk()` trims both names, rejects an empty one with an alert, and otherwise
 * calls `setPlayerInfo`. On success it dismisses, bumps both name-change counters, uploads the
 * micro save and the short profile, then notifies the listener. On error the dialog stays open.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.common.view.EditTextImeBackListener;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;

import org.cocos2d.nodes.CCDirector;

public class RegisterWindow extends WindowDialog {
    private EditTextBackEvent publicNameView;
    private EditTextBackEvent playerNameView;
    /**
     * Copied from `Params` when the layout is built, so the success callback in `onOk()` can
     * notify it.
     */
    RegisterListener mListener;
    private Params mParams;
    static private boolean showed = false;

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        mListener = mParams.listener;
        dialog().setContentView(R.layout.reg_view);

        publicNameView = (EditTextBackEvent) dialog().findViewById(R.id.insertislname_edit);
        // The island field starts with the default island name looked up by string key; the player
        // name field starts empty.
        publicNameView.setText(Game.getStringById("islandNameDefault"));
        publicNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Trimming on focus loss keeps the visible text free of surrounding whitespace as
                // the user moves between fields.
                if (!hasFocus)
                {
                    String text = publicNameView.getText().toString().trim();
                    publicNameView.setText(text);
                }
            }
        });
        // Trims again when the soft keyboard is closed with the back key.
        publicNameView.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                text = text.trim();
                ctrl.setText(text);
            }
        });

        publicNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes Enter key events so they trigger nothing. Editor actions
                // arriving with a null event return false and keep default handling.
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    return true;
                else
                    return false;
            }
        });

        playerNameView = (EditTextBackEvent) dialog().findViewById(R.id.insertname_edit);
        playerNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    String text = playerNameView.getText().toString().trim();
                    playerNameView.setText(text);
                }
            }
        });
        playerNameView.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                text = text.trim();
                ctrl.setText(text);
            }
        });

        playerNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    return true;
                else
                    return false;
            }
        });

        Button button;
        button = (Button) dialog().findViewById(R.id.but_first);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                // The click sound plays before validation, so it sounds even when the names are
                // rejected.
                onOk();
            }
        });

        button = (Button) dialog().findViewById(R.id.but_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                discard();
            }
        });
        // Cancel resets the guard and then dismisses, which also reaches the dismiss listener and
        // `discard()`.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                showed = false;
                dialog().dismiss();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
               appear();
            }
        });

        dialog().show();
    }

    public static void show(final RegisterListener listener){
        if (showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new RegisterWindow(listener);
            }
        });
    }

    private class Params
    {
        public RegisterListener listener;

        public Params(RegisterListener listener_) {
            listener = listener_;
        }
    }

    private RegisterWindow(RegisterListener listener){
        mParams = new Params(listener);
        createDialog();
    }

    /**
     * Reads both fields at tap time rather than relying on the focus listeners, because the field
     * being edited may not have lost focus yet.
     */
    public void onOk() {
        String playerName = playerNameView.getText().toString();
        String islandName = publicNameView.getText().toString();
        
        playerName = playerName.trim();
        islandName = islandName.trim();

        final IslandSocialManager manager = ServiceLocator.getSocial();

        // The check runs after trimming, so whitespace-only input fails too: "  " becomes "" and
        // the error alert is shown without calling the social manager.
        if (playerName.length() == 0 || islandName.length() == 0)
        {
            AlertLayer.showAlert(CCDirector.theApp.getString(R.string.error), CCDirector.theApp.getString(R.string.soc_E_emptyNameText), CCDirector.theApp.getString(R.string.buttonOkText), null);
            return;
        }

        // On success the order is dismiss, increment both change counters, micro-save upload,
        // short profile upload, then the listener's `showWindow()`.
        manager.setPlayerInfo(playerName, islandName, null, new SocialManager.SocialDelegate() {
            @Override
            public void onError() {
                // Nothing is done on error: the dialog stays open with the entered names, so the
                // user can press OK again.
                return;
            }

            @Override
            public void onSuccess(Object result) {
                dialog().dismiss();

                manager.incPrivateNameChangesCount();
                manager.incPublicNameChangesCount();
                ServiceLocator.getGameService().uploadMicroSave();
                ServiceLocator.getSocial().uploadSave(ServiceLocator.getGameService().shortDictionaryForProfile());
                if (mListener != null)
                    mListener.showWindow();
            }
        });

    }

    /**
     * Called after a successful registration, once the dialog has been dismissed and both saves
     * uploaded.
     */
    public static interface RegisterListener {
        public void showWindow();
    }

    public static interface OnClickListener {
        public void onClick();
    }
}
