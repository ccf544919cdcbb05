/*
 * Shows a text-entry dialog that can be built in portrait or landscape, can cap input length, and
 * reports through a three-method listener. show posts construction to the OpenGL view's queue, and
 * the constructor packs the arguments into Params before starting dialog creation. Each
 * orientation builder sets its own layout, then shares createWindow for view lookup and wiring
 * before showing the dialog. mEditText is re-fetched on each build, so onOrientationChanged can
 * copy the typed text into Params and write it back afterwards. The static showed flag is cleared
 * on dismissal or failed init.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;

import org.cocos2d.nodes.CCDirector;

public class TextLongInputWindow extends WindowDialog {
    /**
     * Cleared on dismiss and on failed init.
     */
    private static boolean showed = false;
    
    
    /**
     * Refers to the edit box of whichever layout createWindow last looked up; null until
     * createWindow has run.
     */
    private EditText mEditText;

    /**
     * maxLength of zero or below means no length limit.
     */
    public static void show(final String title, final String caption, final String text, final String placeholder, final TextLongInputListener listener, final int maxLength) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new TextLongInputWindow(title, caption, text, placeholder, null, listener, maxLength);
            }
        });
    }
    
    /**
     * Same as the other overload, but the edit box is prefilled with initialText when it is not
     * null.
     */
    public static void show(final String title, final String caption, final String text, final String placeholder, final String initialText, final TextLongInputListener listener, final int maxLength) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new TextLongInputWindow(title, caption, text, placeholder, initialText, listener, maxLength);
            }
        });
    }

    /**
     * onOk receives the edited text, onCancel comes from the second and close buttons, and
     * onDismiss comes from the dialog's cancel path.
     */
    public static interface TextLongInputListener {
        abstract public void onOk(String input);
        abstract public void onDismiss();
        abstract public void onCancel();
    }

    private class Params {
        public String title, caption, text, placeholder, initialText;
        public TextLongInputListener listener;
        /**
         * A value of zero or below adds no length filter to the edit box.
         */
        public int maxLength;
        
        
        public Params(String title, String caption, String text, String placeholder, String initialText, TextLongInputListener listener, int maxLength) {
            this.title = title;
            this.caption = caption;
            this.text = text;
            this.placeholder = placeholder;
            this.initialText = initialText;
            this.listener = listener;
            this.maxLength = maxLength;
        }
        
        /**
         * Called only from onOrientationChanged, to carry the typed text into the next build.
         */
        public void setInitialText(String text)
        {
        	this.initialText = text;
        }
    }

    private Params mParams;

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Reports that this window supports a portrait layout.
     */
    public boolean canPortrait() {
    	return true;
    }
    
    @Override
    public void onOrientationChanged() {
    	// Keep the typed text across the dialog being rebuilt for the new orientation
    	mParams.setInitialText(mEditText.getText().toString());
    	super.onOrientationChanged();
    	// Written back after super returns, into whatever edit box mEditText refers to by then.
    	// The onShow listener also applies the saved initialText when the rebuilt dialog appears.
    	mEditText.setText(mParams.initialText);
    }
    
    @Override
    public void createPortraitDialog() {
    	// Portrait and landscape differ only in the layout resource. createWindow must follow
    	// setContentView because it looks up views in that layout.
    	dialog().setContentView(R.layout.text_long_input_view_vertical);
    	createWindow();
        dialog().show(); 
    }
    
    
    @Override
    public void createLandScapeDialog() {
    	dialog().setContentView(R.layout.text_long_input_view);
    	createWindow();
        dialog().show();
    }
    
    
    private void createWindow()
    {
    	final String title = mParams.title;
        final String caption = mParams.caption;
        final String text = mParams.text;
        final String placeholder = mParams.placeholder;
        final String initialText = mParams.initialText;
        final TextLongInputListener listener = mParams.listener;
        final int maxLength = mParams.maxLength;
        
        // Fetched first because the OK handler, the onShow listener, the hint and the length
        // filter all use it.
        mEditText = (EditText) dialog().findViewById(R.id.textinput_edit);
        
        Button button = (Button) dialog().findViewById(R.id.but_first);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads through the field rather than a captured local, so it always uses the
                // current box.
                String input = mEditText.getText().toString();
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
        
        // Every exit path ends in dismiss, so this is where the flag is cleared and the window
        // discarded.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                showed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // initialText was captured when createWindow ran, so after an orientation change
                // it holds the text saved in Params. It is placed once the dialog is shown.
                if (initialText!=null && mEditText != null)
                {
                	mEditText.setText(initialText);
                }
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
        
        if (placeholder != null)
            mEditText.setHint(placeholder);
        
        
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

        // For a null text, the description layout is hidden as well as the text view, so no empty
        // block remains.
        tv = (TextView)dialog().findViewById(R.id.textinput_text);
        if (text != null)
            tv.setText(text);
        else {
            RelativeLayout l  = (RelativeLayout)dialog().findViewById(R.id.layout_description1);
            tv.setVisibility(View.GONE);
            l.setVisibility(View.GONE);
        }
        
        // setFilters replaces any filters already on the box, so this single-element array becomes
        // its only filter.
        if (maxLength >0)
        {
        	InputFilter[] filters = new InputFilter[1];
        	// With maxLength 140, typed or pasted text is cut off once it would go past 140
        	// characters.
        	filters[0] = new InputFilter.LengthFilter(maxLength);
        	mEditText.setFilters(filters);
        }
    }
       
    
    /**
     * Private, so instances come only through show. Params is set before createDialog because the
     * builders read from it.
     */
    private TextLongInputWindow(String title, String caption, String text, String placeholder, String initialText, TextLongInputListener listener, int maxLength) {
        mParams = new Params(title, caption, text, placeholder, initialText, listener, maxLength);
        createDialog();
    }
}
