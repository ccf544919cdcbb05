/*
 * Shows a text-entry dialog in one of two layouts: a priced form that reports to
 * TextInputCallbacks.TextInputListener, and a plain form that reports to the nested
 * TextInputCallback. Each public show posts a Runnable that runs a private constructor, which
 * inflates the layout, wires the buttons, hides the parts whose text is null and shows the dialog.
 * Confirm passes the current edit text on and dismisses; the close buttons call onClose; a dialog
 * cancel calls onCancel. The priced form also trims its input when the field loses focus, on back
 * key or on the Done action.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.common.view.EditTextListener;
import com.garsanex.android.island.R;

import org.cocos2d.h.c;

public class TextInputDialog
{
    /**
     * Opens the priced variant; a price of 0 shows the free-price text and hides the cost icon.
     */
    public static void show(final String title, final String caption,
            final String text,
            final String hint,
            final String defValue,
            final int price,
            final TextInputCallbacks.TextInputListener listener)
    {
        c.h().f().post(new Runnable()
        {
            public void run()
            {
                new TextInputDialog(title, caption, text, hint, defValue, price, listener);
            }
        });
    }

    /**
     * Kept in a field so the click listeners can read the edit text and dismiss.
     */
    final Dialog dialog;

    private TextInputDialog(String title,
            String caption,
            String text,
            String hint,
            String defValue,
            int nprice,
            final TextInputCallbacks.TextInputListener listener)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.change_player_name_veiw);

        Button btn = (Button)dialog.findViewById(R.id.but_first);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The text is read when the button is clicked, untrimmed unless one of the trim
                // listeners below has already run.
                EditText edit = (EditText)dialog.findViewById(R.id.textinput_edit);
                String res = edit.getText().toString();
                if (listener != null)
                {
                    listener.onOk(res);
                }
                dialog.dismiss();
            }
        });

        btn = (Button)dialog.findViewById(R.id.but_close);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onClose();
                }
                dialog.dismiss();
            }
        });

        // Runs on Dialog cancel paths, not on the button dismissals, so each path reports exactly
        // one callback.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialogInterface)
            {
                if (listener != null)
                {
                    listener.onCancel();
                }
                dialogInterface.dismiss();
            }
        });

        TextView t = (TextView)dialog.findViewById(R.id.textinput_title);
        if (title != null)
        {
            t.setText(title);
        }
        else
        {
            t.setVisibility(View.GONE);
        }

        t = (TextView)dialog.findViewById(R.id.textinput_caption);
        if (caption != null)
        {
            t.setText(caption);
        }
        else
        {
            t.setVisibility(View.GONE);
        }

        t = (TextView)dialog.findViewById(R.id.soc_text_ncost);
        // 0 means free: the cost icon is hidden and the free text replaces the number.
        if (nprice == 0)
        {
            dialog.findViewById(R.id.soc_img_ncost).setVisibility(View.GONE);
            t.setText(R.string.soc_freePriceText);
        }
        else
        {
            t.setText(String.valueOf(nprice));
        }

        t = (TextView)dialog.findViewById(R.id.textinput_text);
        if (text != null)
        {
            t.setText(text);
        }
        else
        {
            // The description container is hidden too, so no empty frame remains.
            RelativeLayout l = (RelativeLayout)dialog.findViewById(R.id.layout_description1);
            t.setVisibility(View.GONE);
            l.setVisibility(View.GONE);
        }

        if(defValue != null)
        {
            defValue.trim();
        }

        // The layout's edit view must be an EditTextBackEvent, or this cast throws
        // ClassCastException.
        final EditTextBackEvent edit = (EditTextBackEvent)dialog.findViewById(R.id.textinput_edit);
        if (hint != null)
            edit.setHint(hint);
        if (defValue != null)
            edit.setText(defValue);

        // Trims leading and trailing spaces whenever the field loses focus.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // code to execute when EditText loses focus
                    edit.setText(edit.getText().toString().trim());
                }
            }
        });

        // On back key the field is set to the trimmed form of the text the view reports.
        edit.setOnBackKeyListener(new EditTextListener() {
            @Override
            public void onBackKey(EditTextBackEvent editText, String final_text) {
                editText.setText(final_text.trim());
            }
        });

        // Enter key events are consumed by returning true, so they take no further action; the
        // Done action trims the text and returns false so the default handling still runs.
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    edit.setText(edit.getText().toString().trim());
                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * The plain layout has two close buttons, but_second and but_close, and both call onClose.
     */
    private TextInputDialog(String title, String caption, String text, String hint, String initialText, final TextInputCallback callback) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.text_input_view);

        Button buyButton = (Button)dialog.findViewById(R.id.but_first);
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = (EditText)dialog.findViewById(R.id.textinput_edit);
                String text = editText.getText().toString();

                if (callback != null) {callback.onConfirm(text);}
                dialog.dismiss();
            }
        });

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

    /**
     * Callback for the plain variant: onConfirm gets the untrimmed text, onClose covers both close
     * buttons, and onCancel covers a dialog cancel.
     */
    public static interface TextInputCallback {
        void onConfirm(String text);
        void onClose();
        void onCancel();
    }

    /**
     * Opens the plain variant with no initial text, since null is always passed for it.
     */
    public static void show(final String title, final String caption, final String text, final String hint, final TextInputCallback callback) {
        c.h().f().post(new Runnable() {
            public void run() {
                new TextInputDialog(title, caption, text, hint, null, callback);
            }
        });
    }
}
