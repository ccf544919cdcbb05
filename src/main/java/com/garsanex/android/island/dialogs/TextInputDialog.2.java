package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;

import org.cocos2d.h.c;

/**
 * A single-line text prompt. The title, caption and description are each hidden when null.
 */
public class TextInputDialog {
    private TextInputDialog(String title, String caption, String text, String hint, String initialText, final TextInputCallback callback) {
        dialog.setContentView(R.layout.text_input_view);

        // Confirm reads the field text when clicked and passes it to the callback before
        // dismissing.
        Button buyButton = (Button)dialog.findViewById(R.id.but_first);
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = (EditText)dialog.findViewById(R.id.textinput_edit);
                String text = editText.getText().toString();

                if (callback != null) {callback.onConfirm(text);}
                dialog.dismiss();
            }
        });

        // Both the cancel and close buttons report onClose. onCancel comes only from a system
        // cancel, such as the back button.
        Button cancelButton = (Button)dialog.findViewById(R.id.but_second);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {callback.onClose();}
                dialog.dismiss();
            }
        });

        Button closeButton = (Button)dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {callback.onClose();}
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {callback.onCancel();}
                // Here dialog is the listener parameter, not the field. Dismissing a dialog that
                // is already being cancelled does no harm.
                dialog.dismiss();
            }
        });

        TextView titleView = (TextView)dialog.findViewById(R.id.textinput_title);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView captionView = (TextView)dialog.findViewById(R.id.textinput_caption);
        if (caption != null) {captionView.setText(caption);} else {captionView.setVisibility(View.GONE);}

        TextView textView = (TextView)dialog.findViewById(R.id.textinput_text);
        if (text != null) {
            textView.setText(text);
        } else {
            RelativeLayout description = (RelativeLayout)dialog.findViewById(R.id.layout_description1);
            textView.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
        }

        EditText editText = (EditText)dialog.findViewById(R.id.textinput_edit);
        if (hint != null) {editText.setHint(hint);}
        if (initialText != null) {editText.setText(initialText);}

        dialog.show();
    }

    public static interface TextInputCallback {
        void onConfirm(String text);
        void onClose();
        void onCancel();
    }

    /**
     * Initialized before the constructor body runs, even though it is declared later in the file,
     * so the constructor can use it.
     */
    final Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    /**
     * Construction is posted through the same queue as the other dialogs, and initialText is
     * always null here. Unlike the other dialogs, nothing prevents two prompts being open at once.
     */
    public static void show(final String title, final String caption, final String text, final String hint, final TextInputCallback callback) {
        c.h().f().post(new Runnable() {
            public void run() {
                new TextInputDialog(title, caption, text, hint, null, callback);
            }
        });
    }
}
