/*
 * Builds and immediately shows a dialog with a title, an image and an optional message, and the
 * constructor does all of the work. It inflates alert_view_image, hides the second button row,
 * fills in the title and image, and wires the close button to dismiss with a click sound. A
 * callback passed in can only run from the first button.
 */
package com.garsanex.android.island;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.cocos2d.h.c;

public class ImageAlertDialog {
	
    private Dialog dialog;
    
	public ImageAlertDialog(String title, int imageResId, String message, final AlertDialogs.Callback callback)        
    {		
		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
    	  dialog.setContentView(R.layout.alert_view_image);     	  
    	  Button butFirst = (Button)dialog.findViewById(R.id.but_first);	      
    	  
    	  RelativeLayout button1Layout = (RelativeLayout) dialog.findViewById(R.id.button1_layout);
    	  TextView mes = (TextView)dialog.findViewById(R.id.textView6);
    	  dialog.findViewById(R.id.button2_layout).setVisibility(View.GONE);

    	  // With a message, the first button plays a click, dismisses and then runs the callback
    	  // if one was given. Without a message the whole first-button row is hidden, so the
    	  // callback cannot fire.
    	  if (message != null){
              mes.setText(message);
              butFirst.setOnClickListener(new View.OnClickListener() {

                  public void onClick(View v) {
                      SoundManager.playEffect(R.raw.mouse_click);
                      dialog.dismiss();
                      if (callback != null)
                          callback.onAction();
                  }
              });
          } else {
              button1Layout.setVisibility(View.GONE);
          }
    	  ImageView loadedImage = (ImageView) dialog.findViewById(R.id.imageView1);
    	  loadedImage.setImageResource(imageResId);
          Button butClose = (Button)dialog.findViewById(R.id.but_close);
          // The close button dismisses without calling the callback.
          butClose.setOnClickListener(new View.OnClickListener() {

              public void onClick(View v) {
                  SoundManager.playEffect(R.raw.mouse_click);
                  dialog.dismiss();      
              }
          });
    	  
    	  ((TextView)dialog.findViewById(R.id.title)).setText(title);    	  
    	  // Cancelling, for example with the back key, also just dismisses, again without running
    	  // the callback.
    	  dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  dialog.dismiss();

              }
          });

          dialog.show();
    }
}
