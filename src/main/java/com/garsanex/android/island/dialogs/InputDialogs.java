/*
 * Shows a text-input dialog and reports the user's choice through an InputCallback. The static
 * show method posts construction through c.h().f() and always passes a null initial text. The
 * constructor fills or hides the title, caption and description, configures the edit field, wires
 * the buttons and shows the dialog.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;

import org.cocos2d.h.c;

public class InputDialogs {
    /**
     * The dialog field's initializer runs before this constructor body, so the dialog already
     * exists even though it is declared further down. Every path calls the callback, when there is
     * one, before dismissing.
     */
    private InputDialogs(String title, String caption, String text, String hint, String initialText, final InputCallback callback, int maxLength) {



        dialog.setContentView(R.layout.text_long_input_view);

        Button buyButton = (Button)dialog.findViewById(R.id.but_first);
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = (EditText)dialog.findViewById(R.id.textinput_edit);
                // The text is read at click time, so it reflects whatever the user typed, limited
                // by any length filter.
                String text = editText.getText().toString();

                if (callback != null) {callback.onConfirm(text);}
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button)dialog.findViewById(R.id.but_second);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both the second button and the close button report onClose. onCancel is reserved
                // for the dialog being cancelled, such as by the back key.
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
                // This dialog is the listener's DialogInterface parameter, which hides the field
                // of the same name.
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
        // A null text hides both the text view and its surrounding description layout.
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
        // A maxLength of zero or less leaves no filter. A positive value replaces the field's
        // filters with one length limit, for example 20 stops input at 20 characters.
        if (maxLength > 0 ) { editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)}); }

        dialog.show();
    }

    public static interface InputCallback {
        void onConfirm(String text);
        void onClose();
        void onCancel();
    }
    final Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    /**
     * Has no open-dialog guard, so each call posts a new dialog.
     */
    public static void show(final String title, final String caption, final String text, final String hint, final InputCallback callback, final int maxLength) {
        c.h().f().post(new Runnable() {
            public void run() {
                new InputDialogs(title, caption, text, hint, null, callback, maxLength);
            }
        });
    }
}
