/*
 * Shows a blocking wait window as soon as it is constructed, with an optional cancel button. When
 * a Callback is given, both the cancel button and a back-key cancel close the window and call
 * onCancelled. Without one, the button row is hidden and the window cannot be cancelled. Every
 * dismissal, including one through dismiss(), runs c.h().s() and d.b().a(true) inside a Runnable
 * passed to c.h().f().a.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.R;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class WaitDialog
{
    final Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    public interface Callback
    {
        public void onCancelled();
    }

    public WaitDialog(final Callback callback, String text)
    {
        dialog.setContentView(R.layout.block_view);

        Button cancel = (Button) dialog.findViewById(R.id.but_cancel);
        // With no callback, nothing can close the window except an explicit dismiss() call.
        if (callback != null)
        {
            cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    if (callback != null)
                        callback.onCancelled();
                }
            });
        }
        else
        {
            dialog.findViewById(R.id.buttonLayout2).setVisibility(View.INVISIBLE);
            dialog.setCancelable(false);
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                if (callback != null)
                    callback.onCancelled();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                c.h().f().a(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        c.h().s();
                        d.b().a(true);
                    }
                });
            }
        });

        if ( text != null )
            setTitle(text);

        dialog.show();
    }

    /**
     * Despite its name, this takes a View visibility constant such as View.VISIBLE or View.GONE,
     * not a flag.
     */
    public void setCancelVisibility(int isVisible)
    {
        Button cancel = (Button) dialog.findViewById(R.id.but_cancel);
        cancel.setVisibility(isVisible);
    }

    public void setTitle(String title)
    {
        TextView text = (TextView)dialog.findViewById(R.id.title);
        text.setText(title);
    }

    public void dismiss()
    {
        dialog.dismiss();
    }
}
