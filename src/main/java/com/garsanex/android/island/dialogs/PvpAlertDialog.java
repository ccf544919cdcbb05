/*
 * Shows a PvP alert with a title, info text and an OK label. The static show posts a Runnable that
 * calls the constructor, which builds and displays the dialog at once. OK plays a click, dismisses
 * the dialog and then calls the optional callback. Close only dismisses, with no sound or
 * callback.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import org.cocos2d.h.c;

public class PvpAlertDialog {

    public PvpAlertDialog(String title, String infoText, String okButtonText, final MessageDialog.Callback callback) {
        // Each call creates a new dialog, since there is no guard against several alerts at once.
        final Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.alert_view_pvp);

        TextView infoTextView = (TextView) dialog.findViewById(R.id.info_text);
        infoTextView.setText(infoText);

        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        titleView.setText(title);

        TextView okButtinTextView = (TextView) dialog.findViewById(R.id.textView6);
        okButtinTextView.setText(okButtonText);


        Button doneButton = (Button) dialog.findViewById(R.id.but_first);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                // The dialog is dismissed before onOk runs, so the callback runs with the alert
                // already closed.
                dialog.dismiss();
                if (callback != null) {
                    callback.onOk();
                }
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing skips the callback, so callers cannot tell a close from the dialog never
                // being answered.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void show(final String title, final String infoText, final String okButtonText, final MessageDialog.Callback callback) {
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new PvpAlertDialog(title, infoText, okButtonText, callback);
            }
        });
    }
}
