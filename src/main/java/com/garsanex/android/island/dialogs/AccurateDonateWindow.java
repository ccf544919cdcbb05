/*
 * Shows a dialog where the player types an exact donation amount. The amount is checked against a
 * fixed range and against their coins, and an accepted value goes to the caller's
 * DonateWindow.DonationCallback. open() blocks a second window with the static isOpen flag and
 * posts construction through c.h().f(). The dismiss listener clears the flag again.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class AccurateDonateWindow {

	private Dialog dialog;
	
	private AccurateDonateWindow(final DonateWindow.DonationCallback callback) {
		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.idol_accurate_donate);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				isOpen = false;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling goes through dismiss(), so the dismiss listener still runs and resets
				// isOpen.
				AccurateDonateWindow.this.dialog.dismiss();
			}
		});
		
		this.callback = callback;
		
		final EditText input = (EditText) dialog.findViewById(R.id.editText1);
		input.setText("10000");
		
		// clear the default value on first touch
		input.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the touch that focuses the field clears it, and later touches keep the
				// text. Returning false lets the EditText handle the touch normally, so focus and
				// cursor placement still happen.
				if(!input.isFocused()) {
					input.setText("");
				}
				
				return false;
			}
		});
		
		Button okButton = (Button)dialog.findViewById(R.id.btn_ok);

		Button closeButton = (Button)dialog.findViewById(R.id.but_close);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long value = 0;
				if (input.getText().toString() == null || input.getText().toString().equals("")) {
					value = 0;
				} else {
					value = CommonUtils.toLong(input.getText().toString());
				}
				
				// Checks run in order: below 10000, above 16000000, then above the player's coins.
				// The first failing check puts that limit in the field, shows its error and moves
				// the cursor to the end. For example, 5000 becomes 10000, and with 12000 coins,
				// 15000 becomes 12000. Empty text counts as 0 and hits the lower bound.
				if (10000L > value) {
					input.setText("10000");
					input.setError(IslandGameController.getLocalizedStringById(R.string.accurate_donate_too_little));
					input.setSelection(input.getText().length());
				} else if (16000000L < value) {
					input.setText("16000000");
					input.setError(IslandGameController.getLocalizedStringById(R.string.accurate_donate_too_much));
					input.setSelection(input.getText().length());
				} else if (ServiceLocator.getUserProfile().getCoins() < value) {
					input.setText("" + ServiceLocator.getUserProfile().getCoins());
					input.setError(IslandGameController.getLocalizedStringById(R.string.accurate_donate_too_expensive));
					input.setSelection(input.getText().length());
				} else {
					// Only a value that passed every check reaches the callback, and the dialog
					// closes right after.
					AccurateDonateWindow.this.callback.onValueSelected(value);
					
					AccurateDonateWindow.this.dialog.dismiss();
				}
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AccurateDonateWindow.this.dialog.dismiss();
			}
		});
		
		configureInput(input);
		
		dialog.show();
	}
	
	public static void open(final DonateWindow.DonationCallback callback) {
		// isOpen is set before the window exists, so calls made while construction is still
		// pending are ignored. Only the dismiss listener clears it.
		if(!isOpen) {
			isOpen = true;
			
			d.b().a(false);
			c.h().r();
			
			c.h().f().post(new Runnable() {
				
				@Override
				public void run() {
					new AccurateDonateWindow(callback);
				}
			});
		}
    }
	
	private void configureInput(EditText input) {
		
	}

	private DonateWindow.DonationCallback callback;
	private static boolean isOpen = false;
}
