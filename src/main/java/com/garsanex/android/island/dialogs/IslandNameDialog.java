/*
 * Shows a modal form that asks for a player name and an island name, then registers both with the
 * social service. The static show method uses the shared isShowing flag to block a second form and
 * posts construction through c.h().f(). The constructor sets up trimming and Enter-key handling on
 * both edit fields and wires the create and close buttons. Only the dismiss and cancel listeners
 * clear the flag, so every way out must end in a dismiss. createIsland checks the trimmed text and
 * submits it; on success it closes the form, restarts the game and runs the caller's callback.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.common.view.EditTextListener;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialManager;

import org.cocos2d.h.c;

public class IslandNameDialog {
    /**
     * Runs only after a successful registration and game restart; closing, cancelling, empty input
     * or a failed register never call it.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * The flag is static, so it spans instances: show sets it before posting, and the dismiss or
     * cancel listener resets it. While it is true, further show calls are dropped silently.
     */
    private static boolean isShowing = false;

    final Dialog dialog;
    private EditTextBackEvent islandNameEdit;
    private EditTextBackEvent nameEdit;
    Callback callback;

    public static void show(final Callback callback) {
        if (!isShowing) {
            isShowing = true;
            c.h().f().post(new Runnable() {
                public void run() {
                    new IslandNameDialog(callback);
                }
            });
        }
    }

    private IslandNameDialog(final Callback cb) {
        callback = cb;

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.reg_view);

        islandNameEdit = (EditTextBackEvent) dialog.findViewById(R.id.insertislname_edit);
        // The island field is prefilled with a localized default, but the player name field starts
        // empty.
        String defaultName = IslandGameController.getLocalizedString("islandNameDefault");
        islandNameEdit.setText(defaultName);
        islandNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                // The field is trimmed when it loses focus. createIsland trims again, so the
                // submitted value does not depend on whether focus has already left the field.
                if (!hasFocus){
                   String islandName = islandNameEdit.getText().toString().trim();
                   islandNameEdit.setText(islandName);
                }
            }
        });
        // This trims again when a back event arrives, using the text the listener passes in rather
        // than rereading the field.
        islandNameEdit.setOnBackListener(new EditTextListener(){
           public void onBack(EditTextBackEvent edittext,String text){
                  edittext.setText(text.trim());
           }
        });
        islandNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event){
                // An Enter key event is consumed here. Calls with a null event, such as
                // soft-keyboard actions, return false and get the default handling.
                if (event != null && (event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });


        nameEdit = (EditTextBackEvent) dialog.findViewById(R.id.insertname_edit);
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                if (!hasFocus){
                    String name = nameEdit.getText().toString().trim();
                    nameEdit.setText(name);
                }
            }
        });
        nameEdit.setOnBackListener(new EditTextListener(){
            public void onBack(EditTextBackEvent edittext,String text){
                edittext.setText(text.trim());
            }
        });
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event){
                if (event != null && (event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });


        // The create button only validates and submits. The form stays open after empty input and
        // after a failed registration.
        Button createBtn = (Button) dialog.findViewById(R.id.but_first);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                createIsland();
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });


        // Both listeners clear the flag. The cancel listener also dismisses, which fires the
        // dismiss path too, so the reset can safely run twice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isShowing = false;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isShowing = false;
                dialogInterface.dismiss();
            }
        });

        dialog.show();
    }

    public void createIsland() {
        String nameString =  nameEdit.getText().toString();
        String islandNameString = islandNameEdit.getText().toString();

        nameString = nameString.trim();
        islandNameString = islandNameString.trim();

        final SocialManager socialManager = ServiceLocator.getSocialService();
        // Either field empty after trimming shows the error message and sends nothing. Example: a
        // name of three spaces trims to length 0.
        if (nameString.length() == 0 || islandNameString.length() == 0){
            MessageDialog.show(c.a.getString(R.string.error),c.a.getString(R.string.soc_E_emptyNameText),c.a.getString(R.string.buttonOkText),null);
        } else {
            socialManager.register(nameString,islandNameString,null,
                    new com.garsanex.android.common.server.SocialManager.Callback() {
                        @Override
                        public void onSuccess(Object element) {
                            dialog.dismiss();
                            // Both counters go up because one registration sets the private name
                            // and the public name together.
                            socialManager.incrementPrivateNameChanges();
                            socialManager.incrementPublicNameChanges();

                            ServiceLocator.getGameController().restartGame();
                            // The defaults are read from the controller after restartGame, so the
                            // social service gets the restarted game's values.
                            ServiceLocator.getSocialService().updateDefaults(ServiceLocator.getGameController().getDefaults());
                            if (callback != null)
                                callback.onComplete();
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
        }
    }

}
