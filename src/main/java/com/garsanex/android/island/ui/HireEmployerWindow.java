/*
 * Shows a hire confirmation dialog with a title, a text, an image and a buy label built from the
 * price, and runs the caller's listener when the buy button is pressed. A static flag stops a
 * second window from opening while one is shown. The flag is cleared when setup fails, when the
 * buy button is pressed, and when the dialog is dismissed. For the button and dismiss paths, a
 * per-window flag lets only the first of them take effect.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

public class HireEmployerWindow extends WindowDialog
{
	private Params mParams;
	
	/**
	 * Calls made while another window is open are ignored; otherwise the guard is set at once and
	 * construction is posted to the UI thread.
	 */
	public static void show(final String title, final String text, final String imageName, final AlertLayer.OnClickListener listener, final int price){
		
		if(showed)
			return;
		
		showed = true;
		
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			
			@Override
			public void run() {		
				HireEmployerWindow dlg= new HireEmployerWindow(title, text, imageName, listener, price);
				
			}
		});
	}
    
    /**
     * Shared by all instances; it stays true from show until the current window releases the
     * guard.
     */
    private static boolean showed = false;
    
    private class Params
    {
		public Params(String title, String text, String imageName, AlertLayer.OnClickListener listener, int price) {
			_title = title;
			_text = text;
			ImageName = imageName;
			this.listener = listener;
			this.price = price;
		};
    	public String _title  = "";
    	public String _text  = "";
    	public int price;
    	public AlertLayer.OnClickListener listener = null;
    	public String ImageName = "";
    }
    
    public interface ExpandWindowDeleagte {
        public void onOk();
    }
    
    /**
     * Per-window record that this window has already released the static guard.
     */
    private boolean mShowedCleared = false;

    /**
     * Releases the guard unless the buy button already did, then discards the window.
     */
    private void onDialogDismiss() {
        clearShowed();
        discard();
    }

    /**
     * Only the first call per window has an effect, so a late dismiss does not clear the flag of
     * a window opened since.
     */
    private void clearShowed() {
        if (mShowedCleared) return;
        mShowedCleared = true;
        showed = false;
    }
    
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clears the guard directly, so a later show call can open a window even though this one
        // never appeared.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
    	String title = mParams._title;
    	String text = mParams._text;
		final String imageName = mParams.ImageName;
		final AlertLayer.OnClickListener listener = mParams.listener;
		int price =   mParams.price;
    	
    	dialog().setContentView(R.layout.hire_employer);
    	
    	Button closeButton = (Button)dialog().findViewById(R.id.button_close);
    	closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog().dismiss();
				
			}
		});

        ImageView mainImage = (ImageView)dialog().findViewById(R.id.main_image);
        // If loading the image throws, only an error is logged and the image view keeps its layout
        // default.
        try{
        	
        	Bitmap image = ServiceLocator.getContentService().getImage(imageName);		
            mainImage.setImageBitmap(image);
        }
        catch (Exception e) {
            Log.e("ExpandView", "icon lost");
        }
    	Button exButton = (Button)dialog().findViewById(R.id.btn_buy_1);
    	TextView buy = (TextView)dialog().findViewById(R.id.textView6);
    	// The price is passed to String.format with the buy_for_text pattern, so that pattern must
    	// accept an integer argument.
    	String buy_s =String.format(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.buy_for_text),price);
    	buy.setText(buy_s);
    	
        exButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed and the guard cleared before the listener runs, so the
				// listener may open another window.
				dialog().dismiss();
				// The dismiss listener also calls clearShowed; whichever of the two runs second
				// finds mShowedCleared set and does nothing.
				clearShowed();
				listener.onClick();
				
			}
		});
        
    	TextView titleText=(TextView)dialog().findViewById(R.id.textView4);
    	TextView infoText=(TextView)dialog().findViewById(R.id.info_text_up);
    	
    	titleText.setText(title);
    	infoText.setText(text);
    	
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {                                 
            @Override public void onDismiss(DialogInterface dialog) {
               	onDialogDismiss();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				appear();				
			}
		});
        
        dialog().show();
    }
    
    private HireEmployerWindow(String title, String text, String imageName, AlertLayer.OnClickListener listener, int price){
    	// Parameters are stored before createDialog so that createLandScapeDialog can read all of
    	// them from mParams.
    	mParams = new Params(title,  text, imageName, listener, price);
    	createDialog();
    }
  
}
