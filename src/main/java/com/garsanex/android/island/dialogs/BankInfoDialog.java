/*
 * Opens one modal bank-info dialog at a time, showing a title and text from the params map and a
 * button that opens PurchaseGiftWindow. The static active flag gates show(), which calls
 * d.b().a(false) and c.h().r() before building the dialog inside a Runnable passed to
 * c.h().f().post. Dismissal, including the close button's cancel, routes release() through
 * c.h().f().a, which reverses both calls and clears the flag so another dialog can open.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class BankInfoDialog {
	
	private final Dialog dialog;
	private static boolean active = false;
	
	public static void show(final HashMap<String, Object> params)
	{
		// A second call while a dialog is up is dropped, not queued, because active only clears in
		// release().
		if (!active) {
			active = true;
			d.b().a( false );
			c.h().r();
			
	    	c.h().f().post (new Runnable() {
				@Override
				public void run() {
					new BankInfoDialog(params);
	    		}
	    	});
		}
    }

	
	public BankInfoDialog(HashMap<String, Object> params) {
		Context context = c.h().b();
		dialog = new Dialog(context, R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.bank_info_view);

		// params must hold String values under these keys, or the casts throw ClassCastException.
		String title = (String)params.get("title");
		String text = (String)params.get("text");
		String button0 = c.h().b().getString(R.string.toBankButton);

		TextView titleView = (TextView)dialog.findViewById(R.id.title);
		TextView infoTextView = (TextView)dialog.findViewById(R.id.info_text);
		Button but0 = (Button)dialog.findViewById(R.id.but_first);
		TextView but0TextView = (TextView)dialog.findViewById(R.id.textView6);

		titleView.setText(title);
		infoTextView.setText(text);
		but0TextView.setText(button0);

		but0.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bank button leaves this dialog open.
				PurchaseGiftWindow.show();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				c.h().f().a(new Runnable() {
					@Override
					public void run() {
						release();}
				});
			}
		});
				
		
		Button closeButton = (Button) dialog.findViewById(R.id.but_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundManager.playEffect(R.raw.mouse_click);
                dialog.cancel();
			}
		});

        dialog.show();
	}
	
	
	private void release() {
		
		// Undoes the d.b().a(false) made in show().
		d.b().a( true );

		if (active) {
			active = false;
			c.h().s();
		}
		
	}
}
