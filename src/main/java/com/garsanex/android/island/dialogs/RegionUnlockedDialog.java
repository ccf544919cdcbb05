/*
 * Shows a region-unlocked message with a caller-supplied title and text, plus one of two button
 * rows chosen by Facebook state. show() posts a Runnable that builds and shows the dialog. There
 * is no showing flag, so each call opens its own dialog.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialSharing;

import org.cocos2d.h.c;

public class RegionUnlockedDialog{
	private Dialog dialog;
	
	  public RegionUnlockedDialog(String title, String text) {
		    dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
			dialog.setContentView(R.layout.region_unlocked_view);
			
			((Button)dialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
	  		  	@Override
	  		  	public void onClick(View v) {
					SoundManager.playEffect(R.raw.mouse_click);
	  		  		dialog.dismiss();
	  		  	}
	  		});
		 
			TextView txtTitle = (TextView) dialog.findViewById(R.id.title);
			TextView txtText = (TextView) dialog.findViewById(R.id.info_text);
			
			txtTitle.setText(title);
			txtText.setText(text);

			setupFacebookButtons();
		    
			dialog.show();
	    } 
	    
	    /**
	     * The first row is shown only when the player is logged in with publish permission, and
	     * its button posts to the Facebook wall and closes the dialog. In every other case the
	     * second row is shown, and its button only closes the dialog. Each path sets a listener
	     * only on the button in its own visible row.
	     */
	    private void setupFacebookButtons()
	    {
	    	boolean isLoggedIn = SocialSharing.isFacebookLoggedIn();
	    	
	    	if (isLoggedIn && Facebook3.hasPublishPermission())
	    	{
	    		// logged in with publish permission
	    		dialog.findViewById(R.id.button1_layout).setVisibility(View.VISIBLE);
	    		dialog.findViewById(R.id.button2_layout).setVisibility(View.GONE);
 			    ((Button)dialog.findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener() {
		  		  	@Override
		  		  	public void onClick(View v) {
		  		  		SocialSharing.postFacebookWall();
		  		  		dialog.dismiss();
		  		  	}
		  		});
	    	}
	    	else
	    	{
	    		dialog.findViewById(R.id.button1_layout).setVisibility(View.GONE);
	    		dialog.findViewById(R.id.button2_layout).setVisibility(View.VISIBLE);
	    		((Button)dialog.findViewById(R.id.but_second)).setOnClickListener(new View.OnClickListener() {
		  		  	@Override
		  		  	public void onClick(View v) {
		  		  		dialog.dismiss();
		  		  	}
		  		});
	    	}
	    }
	    
		  /**
		   * Static entry point: the dialog is constructed inside the posted Runnable, not during
		   * the show() call itself.
		   */
		  public static void show(final String title, final String text) {
				c.h().f().post(new Runnable() {					
					@Override
					public void run() {
						new RegionUnlockedDialog(title, text);						
					}
				});
			}

}
