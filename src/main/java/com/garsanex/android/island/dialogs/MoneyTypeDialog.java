/*
 * Shows a dialog that asks the user to pick dollars or piastres, with at most one such dialog
 * requested at a time. show() sets a static flag before it posts construction through c.h().f();
 * the constructor builds and displays the dialog, and the dismiss listener clears the flag so a
 * later show() can open a new one. The close button only dismisses and plays the click sound,
 * while each choice button also hands off to MoneyTypeActions after dismissing.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import org.cocos2d.h.c;

public class MoneyTypeDialog {
	private Dialog dialog;
	private static boolean showing = false;
	float density = c.h().b().getResources().getDisplayMetrics().density;

	public MoneyTypeDialog () {
		this.dialog = new Dialog(c.h().b(),R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.add_money_type_window);
		((Button)dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});


		((Button)dialog.findViewById(R.id.but_dollar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDollar();
			}
		});

		((Button)dialog.findViewById(R.id.but_piastres)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePiastres();
			}
		});

		// Close and both choice buttons all end in dismiss, so this listener is where the flag is
		// reset for them.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				showing = false;
			}
		});

		dialog.show();
	}

	public static void show() {
		if (!showing) {
			// The flag is set before posting, not inside the runnable, so a second show() that
			// arrives before construction runs is still ignored.
			showing = true;

			c.h().f().post(new Runnable() {
				public void run() {
					new MoneyTypeDialog();
				}
			});
		}
	}
	
	private void close()
	{
		
		dialog.dismiss();		
		SoundManager.playEffect(com.garsanex.android.island.R.raw.mouse_click);
		
	}
	
	public void chooseDollar() 
	{
		dialog.dismiss();
		SoundManager.playEffect(com.garsanex.android.island.R.raw.mouse_click);
		MoneyTypeActions.selectDollar();
	}

	public void choosePiastres() 
	{		
		dialog.dismiss();
		SoundManager.playEffect(com.garsanex.android.island.R.raw.mouse_click);
		MoneyTypeActions.selectPiastres();
	}
}
