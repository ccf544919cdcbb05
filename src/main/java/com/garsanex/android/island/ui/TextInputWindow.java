/*
 * Shows a modal text-entry dialog for game code and reports the result through a three-method
 * listener. A static show call posts construction onto the OpenGL view's queue. The constructor
 * packs the arguments into Params and starts dialog creation, and createLandScapeDialog builds the
 * layout, wires the buttons and lifecycle listeners, then shows it. A static showed flag is set
 * before posting and cleared on dismissal or failed init, so any show call made in between is
 * ignored.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;

import org.cocos2d.nodes.CCDirector;

public class TextInputWindow extends WindowDialog {
    // Prevents opening a second input window while one is already shown
    private static boolean showed = false;

    /**
     * A null initialText leaves the edit box empty. The flag is set at once, before the posted
     * runnable runs, so two calls in the same frame still open only one window.
     */
    public static void show(final String title, final String caption, final String text, final String placeholder, final TextInputListener listener) {
        if (showed)
            return;

        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new TextInputWindow(title, caption, text, placeholder, null, listener);
            }
        });
    }
    
    /**
     * Same as the other overload, but the edit box is prefilled with initialText when it is not
     * null.
     */
    public static void show(final String title, final String caption, final String text, final String placeholder, final String initialText, final TextInputListener listener) {
        if (showed)
            return;

        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new TextInputWindow(title, caption, text, placeholder, initialText, listener);
            }
        });
    }

    /**
     * onOk receives the edited text, and onCancel comes from the second and close buttons.
     * onDismiss comes from the dialog's cancel path, such as the back key.
     */
    public static interface TextInputListener {
        abstract public void onOk(String input);
        abstract public void onDismiss();
        abstract public void onCancel();
    }

    private class Params {
        public String title, caption, text, placeholder, initialText;
        public TextInputListener listener;

        
        public Params(String title, String caption, String text, String placeholder, String initialText, TextInputListener listener) {
            this.title = title;
            this.caption = caption;
            this.text = text;
            this.placeholder = placeholder;
            this.initialText = initialText;
            this.listener = listener;
        }
    }

    /**
     * Assigned in the constructor before createDialog, because the layout builder takes every
     * value from here.
     */
    private Params mParams;

    /**
     * Clearing the flag keeps a failed build from blocking every later show call.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }
    
    
    @Override
    public void createLandScapeDialog() {
        final String title = mParams.title;
        final String caption = mParams.caption;
        final String text = mParams.text;
        final String placeholder = mParams.placeholder;
        final String initialText = mParams.initialText;
        final TextInputListener listener = mParams.listener;
        
        dialog().setContentView(R.layout.text_input_view);

        Button button = (Button) dialog().findViewById(R.id.but_first);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is read at click time, and onOk runs before dismiss, so the listener is
                // called while the dialog still exists.
                String input = ((EditText)dialog().findViewById(R.id.textinput_edit)).getText().toString();
                if (listener != null)
                    listener.onOk(input);
                dialog().dismiss();
            }
        });

        button = (Button) dialog().findViewById(R.id.but_second);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancel();
                dialog().dismiss();
            }
        });
        
        button = (Button) dialog().findViewById(R.id.but_close);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancel();
                dialog().dismiss();
            }
        });
        
        // Every exit (OK, second button, close button or cancel) ends in dismiss, so this is the
        // single place the flag is cleared.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                showed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // Cancellation reports onDismiss rather than onCancel, then dismisses so the flag reset
        // above runs.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	if (listener != null)
            		listener.onDismiss();
                dialog().dismiss();
            }
        });
        
        // A null title, caption or text hides its view. For a null text, the surrounding
        // description layout is hidden too, so no empty block remains.
        TextView tv = (TextView)dialog().findViewById(R.id.textinput_title);
        if (title != null)
            tv.setText(title);
        else
            tv.setVisibility(View.GONE);

        tv = (TextView)dialog().findViewById(R.id.textinput_caption);
        if (caption != null)
            tv.setText(caption);
        else
            tv.setVisibility(View.GONE);

        tv = (TextView)dialog().findViewById(R.id.textinput_text);
        if (text != null)
            tv.setText(text);
        else {
            RelativeLayout l  = (RelativeLayout)dialog().findViewById(R.id.layout_description1);
            tv.setVisibility(View.GONE);
            l.setVisibility(View.GONE);
        }

        EditText et = (EditText)dialog().findViewById(R.id.textinput_edit);
        if (placeholder != null)
            et.setHint(placeholder);
        if (initialText != null) 
            et.setText(initialText);
        
        // Shown only after every view has been configured.
        dialog().show();
    }
    
    
    /**
     * Private, so instances come only through show.
     */
    private TextInputWindow(String title, String caption, String text, String placeholder, String initialText, TextInputListener listener) {
        mParams = new Params(title, caption, text, placeholder, initialText, listener);
        createDialog();
    }
}
