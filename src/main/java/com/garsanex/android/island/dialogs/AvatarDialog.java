/*
 * Lets the player pick one of seven avatars and sends the choice to the social service. show()
 * returns early while the static isShowing flag is set, and otherwise passes a Runnable to post()
 * that builds the dialog. The constructor wires all seven radio buttons to one click listener,
 * which moves the check mark and records selectedIndex. save() turns the index back into a 1-based
 * id string and calls register only when that id differs from the current one. The dismiss
 * listener clears isShowing and calls d.b().a(true), pairing with the a(false) call made in
 * show().
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsanex.android.common.server.SocialManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class AvatarDialog {
	
	private Dialog dialog;
	
	 /**
	  * Static, so the guard holds across instances. It is set in show() before the dialog exists
	  * and cleared only by the dismiss listener, so a second show() while the dialog is pending or
	  * open is ignored.
	  */
	 private static boolean isShowing = false;
	    
	 public static void show() {
		if (isShowing)
			return;
		
		isShowing = true;
		d.b().a(false);
		c.h().r();
		
		c.h().f().post(new Runnable() {
				@Override
				public void run() {
						new AvatarDialog();

				}
			});
	 }
/**
 * A 0-based index into avatarIds that save() turns into a 1-based id, e.g. index 2 is saved as
 * avatar id "3".
 */
private int selectedIndex;
	private AvatarDialog() {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.avatar_view);
		
        ((Button)dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
  		  	@Override
  		  	public void onClick(View v) {
				close();
  		  	}
  		});
        
        // Parallel arrays: the button at index i pairs with the check mark at index i, so both
        // arrays must keep the same order and length.
        final int[] avatarIds = {R.id.ava1, R.id.ava2, R.id.ava3, R.id.ava4, R.id.ava5, R.id.ava6, R.id.ava7};
        final int[] checkIds = {R.id.checkAva1, R.id.checkAva2, R.id.checkAva3, R.id.checkAva4, R.id.checkAva5, R.id.checkAva6, R.id.checkAva7};
        
        // Finds the clicked view's position in avatarIds, hides every check mark and then shows
        // only the matching one. A click from a view not in the array changes nothing.
        View.OnClickListener avClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < avatarIds.length; i++) {
					if (avatarIds[i] == v.getId()) {
						for (int j = 0; j < checkIds.length; j++) {
							((ImageView)dialog.findViewById(checkIds[j])).setVisibility(View.INVISIBLE);
						}
						((ImageView)dialog.findViewById(checkIds[i])).setVisibility(View.VISIBLE);
						SoundManager.playEffect(R.raw.mouse_click);
						selectedIndex = i;
					}
				}
			}
		};
        
        SocialManager socialManager = ServiceLocator.getSocialService();
		// Avatar ids are 1-based numeric strings, so "1" maps to index 0. A non-numeric id makes
		// parseInt throw before dialog.show() is reached.
		final int currentAvatarIDIndex = Integer.parseInt(socialManager.getCurrentAvatarId()) - 1;
		
        for (int i = 0; i < avatarIds.length; i++) {
				RadioButton rBtn = (RadioButton) dialog.findViewById(avatarIds[i]);
				rBtn.setOnClickListener(avClickListener);
		}
		RadioGroup tabs = (RadioGroup) dialog.findViewById(R.id.tabs);
		
		selectedIndex = currentAvatarIDIndex;
		
		// An id of "0" or lower gives a negative index, and the dialog then opens with no button
		// checked and no check mark shown.
		if(selectedIndex >= 0){
			tabs.check(avatarIds[selectedIndex]);
			for (int j = 0; j < checkIds.length; j++) {
				((ImageView)dialog.findViewById(checkIds[j])).setVisibility(View.INVISIBLE);
			}
			((ImageView)dialog.findViewById(checkIds[selectedIndex])).setVisibility(View.VISIBLE);
		}
			
		tabs.invalidate();
		tabs.requestLayout();
		
		
		
		((Button)dialog.findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener() {
	  		  	@Override
	  		  	public void onClick(View v) {
					save();
	  		  	}
	  		});
		
		((Button)dialog.findViewById(R.id.but_second)).setOnClickListener(new View.OnClickListener() {
	  		  	@Override
	  		  	public void onClick(View v) {
					close();
	  		  	}
	  		});


		// Runs on every dismissal path, both close() and save(), so the flag reset and the a(true)
		// call are made once here.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				isShowing = false;
				d.b().a(true);
			}
		});
		
		dialog.show();
    }        
	    
    private void close()
    {
		SoundManager.playEffect(R.raw.mouse_click);
  		dialog.dismiss();
    }
    
    /**
     * Keeps the current private and public names unchanged and passes the new avatar id, with null
     * as the last argument. If the player picks the current avatar, register is not called and the
     * dialog just closes.
     */
    private void save()
    {
    	SocialManager socialManager = ServiceLocator.getSocialService();

		SoundManager.playEffect(R.raw.mouse_click);
		String i = String.valueOf(selectedIndex + 1);

		if(!socialManager.getCurrentAvatarId().equals(i)){
			socialManager.register(socialManager.getCurrentPrivateName(), socialManager.getCurrentPublicName(),
					i, null);
		}

  		dialog.dismiss();
    }
}
