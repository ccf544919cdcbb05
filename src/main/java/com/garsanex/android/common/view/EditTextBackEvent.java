/*
 * Reports a released Back key to a listener, together with the field's current text, before the
 * input method consumes it, so callers can react when the soft keyboard is closed. An adapter lets
 * an EditTextImeBackListener be registered through the same single listener slot.
 */
package com.garsanex.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBackEvent extends EditText
{
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Only key-up fires the callback, so each Back press reports once, not on both down
            // and up.
            if(event.getAction() == KeyEvent.ACTION_UP)
            {
                if(backKeyListener != null)
                    backKeyListener.onBackKey(this, getText().toString());
            }
        }

        // The event is then sent through the view's normal key dispatch, and that result is
        // returned.
        return super.dispatchKeyEvent(event);
    }

    public EditTextBackEvent(Context context)
    {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private EditTextListener backKeyListener;
    public void setOnBackKeyListener(EditTextListener listener)
    {
        backKeyListener = listener;
    }

    public void setOnEditTextImeBackListener(final EditTextImeBackListener listener)
    {
        // A null listener clears the callback; otherwise it is wrapped so that onBackKey forwards
        // to onImeBack, replacing any listener set earlier.
        setOnBackKeyListener(listener == null ? null : new EditTextListener() {
            @Override
            public void onBackKey(EditTextBackEvent editText, String text) {
                listener.onImeBack(editText, text);
            }
        });
    }
}
