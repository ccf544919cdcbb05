/*
 * Shows an error message taken from the "msg" entry of a parameter map in a dialog whose close and
 * OK buttons both play a click and dismiss it. The static show method sets a shared showing flag,
 * calls d.b().a(false), and builds the dialog in a Runnable posted through c.h().f(). On dismiss,
 * a cleanup Runnable handed to c.h().f().a resets the flag, calls d.b().a(true) and c.h().s(). A
 * missing or empty message skips the dialog but still runs that cleanup.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import org.cocos2d.c.d;
import org.cocos2d.h.c;

import java.util.HashMap;

public class ErrorDialog {
	
	private Dialog dialog;
    private static boolean showing = false;

    public static void show(final HashMap< String, Object> params) {
        if(params == null)
            return;
        // While a dialog is showing, a request without a "msg" key is dropped. A request that has
        // one still goes through and builds another dialog.
        if(showing && !params.containsKey("msg"))
            return;

        showing = true;

        // Paused before posting, then resumed in the dismiss listener. Every path through the
        // constructor must end in the dismiss cleanup, or the pause stays on.
        d.b().a(false);

        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new ErrorDialog(params);
            }
        });
    }
	
	public ErrorDialog(
			final HashMap< String, Object> params
			)
	{
		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.error_handler);

		// String.valueOf turns a missing "msg" entry into the text "null", which the check below
		// treats like an empty message.
		String msg_body = String.valueOf(params.get("msg"));
		String ok_text = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

		TextView main_text = (TextView)dialog.findViewById(R.id.mainText);
		TextView ok_button = (TextView)dialog.findViewById(R.id.buttonGreenText);
		Button but_first = (Button)dialog.findViewById(R.id.but_first);
		Button but_close = (Button)dialog.findViewById(R.id.closeButton);

        // Built once and shared by the dismiss path and the skip path, so both restore the same
        // state.
        final Runnable cleanup = new Runnable() {
            @Override
            public void run() {
                showing = false;
                d.b().a(true);
                c.h().s();
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                c.h().f().a(cleanup);
            }
        });

		// An empty or missing message is never shown. The dismiss cleanup is run at once
		// instead, since a dialog that was never shown fires no dismiss listener.
		if ((msg_body != null) && ((msg_body.equals("null")) || (msg_body.equals(""))))
		{
			c.h().f().a(cleanup);
		}
		else
		{
			but_close.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					SoundManager.playEffect(R.raw.mouse_click);
					dialog.dismiss();
				}
			});
			but_first.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					SoundManager.playEffect(R.raw.mouse_click);
					dialog.dismiss();
				}
			});

			main_text.setText(msg_body);
			ok_button.setText(ok_text);

			dialog.show();
		}
	}
}
