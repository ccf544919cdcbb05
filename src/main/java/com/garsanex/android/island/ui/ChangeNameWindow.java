/*
 * Shows a modal text-input dialog for entering a name. Its optional title, caption and description
 * lines are hidden when null, and a cost line reads as free when the cost is 0. show posts
 * construction to the OpenGL view, and the constructor stores the arguments in Params before
 * createDialog. The OK button, the Cancel button and a system cancel each report to the
 * TextInputListener through onOk with the field text, onCancel or onDismiss, then dismiss. The
 * dismiss listener discards the window. The input field trims its text on focus loss, on IME back
 * and on Done.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.common.view.EditTextImeBackListener;
import com.garsanex.android.island.R;

import org.cocos2d.nodes.CCDirector;

public class ChangeNameWindow extends WindowDialog {

    private Params mParams;

    /**
     * Snapshot of the show arguments; createLandScapeDialog replaces initialText with its trimmed
     * form.
     */
    private class Params {
        String title = null;
        String caption = null;
        String text = null;
        String placeholder = null;
        String initialText = null;
        /**
         * A cost of 0 shows the free-price string and hides the cost image instead of a number.
         */
        int cost = 0;
        /**
         * May be null; each callback below checks before calling it.
         */
        TextInputWindow.TextInputListener listener = null;

        public Params(String title, String caption, String text, String placeholder, String initialText, int cost, TextInputWindow.TextInputListener listener) {

            this.title = title;
            this.caption = caption;
            this.text = text;
            this.placeholder = placeholder;
            this.initialText = initialText;
            this.cost = cost;
            this.listener = listener;
        }

    };

    /**
     * No single-window guard: each call posts the construction of a new window to the OpenGL view.
     */
    public static void show(final String title, final String caption, final String text, final String placeholder, final String initialText, final int cost, final TextInputWindow.TextInputListener listener)
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ChangeNameWindow(title, caption, text, placeholder, initialText, cost, listener);
            }
        });
    }

    private ChangeNameWindow(final String title, final String caption, final String text, final String placeholder, final String initialText, int cost, TextInputWindow.TextInputListener listener) {

        mParams = new Params(title, caption, text, placeholder, initialText, cost, listener);
        createDialog();
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.change_player_name_veiw);

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ChangeNameWindow.this.discard();
            }
        });

        Button okButton = (Button)dialog().findViewById(R.id.but_first);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is passed as it stands in the field. Trimming only happens on focus
                // loss, IME back or Done, so leading or trailing spaces can still reach onOk.
                String text = ((EditText)dialog().findViewById(R.id.textinput_edit)).getText().toString();
                if(mParams.listener != null)
                    mParams.listener.onOk(text);
                WDDismissDialog();
            }
        });

        Button cancelButton = (Button)dialog().findViewById(R.id.but_close);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Cancel button reports onCancel, unlike the system cancel path below.
                if(mParams.listener != null)
                    mParams.listener.onCancel();
                WDDismissDialog();
            }
        });

        // Runs when the dialog is cancelled rather than closed by a button, for example with the
        // Back key, and reports onDismiss.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mParams.listener != null)
                    mParams.listener.onDismiss();
                WDDismissDialog();
            }
        });

        TextView titleText = (TextView)dialog().findViewById(R.id.textinput_title);
        // A null title hides the title view instead of leaving placeholder text.
        if(mParams.title != null) {
            titleText.setText(mParams.title);
        } else {
            titleText.setVisibility(View.GONE);
        }

        TextView captionText = (TextView)dialog().findViewById(R.id.textinput_caption);
        if(mParams.caption != null) {
            captionText.setText(mParams.caption);
        } else {
            captionText.setVisibility(View.GONE);
        }

        TextView costView = (TextView)dialog().findViewById(R.id.soc_text_ncost);
        // Example: cost 0 shows the free-price string without the image; cost 50 shows "50" next
        // to the image.
        if(mParams.cost == 0) {
            View spec_proposal_image = dialog().findViewById(R.id.soc_img_ncost);
            spec_proposal_image.setVisibility(View.GONE);
            costView.setText(R.string.soc_freePriceText);
        } else {
            costView.setText(String.valueOf(mParams.cost));
        }


        TextView textText = (TextView)dialog().findViewById(R.id.textinput_text);
        if(mParams.text != null) {
            textText.setText(mParams.text);
        } else {
            // With no description text, both the text view and its enclosing layout are hidden.
            RelativeLayout layoutDescription = (RelativeLayout)dialog().findViewById(R.id.layout_description1);
            textText.setVisibility(View.GONE);
            layoutDescription.setVisibility(View.GONE);
        }



        // Поля ввода
        mParams.initialText = mParams.initialText != null ? mParams.initialText.trim() : null;

        final EditTextBackEvent textEdit = (EditTextBackEvent)dialog().findViewById(R.id.textinput_edit);

        // The placeholder becomes the field's hint and shows only while the field is empty.
        if(mParams.placeholder != null)
            textEdit.setHint(mParams.placeholder);
        if(mParams.initialText != null)
            textEdit.setText(mParams.initialText);


        // Losing focus writes the trimmed text back into the field.
        textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false)
                    textEdit.setText(textEdit.getText().toString().trim());
            }
        });

        // The listener receives the field's text when the IME is closed with Back and writes back
        // its trimmed form.
        textEdit.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                ctrl.setText(text.trim());
            }
        });
        textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // swallow the Enter key so no new line is entered
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }

                // Done trims the text but still returns false, so the system's default handling of
                // the action continues.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    textEdit.setText(textEdit.getText().toString().trim());
                }
                return false;
            }
        });

        WDShowDialog();
    }
}
