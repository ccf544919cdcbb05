/*
 * Shows a share dialog for a game screenshot: the captured bitmap is scaled into a frame area and
 * covered by a border image. The composed bitmap can then be posted to Facebook with a tag point
 * or saved to the photo album. The static show method allows one window at a time and posts
 * construction to the UI thread; the constructor stores the arguments and calls createDialog.
 * Whether the screen is narrower than 800 pixels decides the border image, the target rectangle
 * and the tag point. The guard is cleared on dismissal, on the close button or on a failed setup.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.ImageAlbumHelper;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.FacebookUtil;
import com.garsanex.android.island.social.SocialHelper;

import java.io.IOException;
import java.util.Locale;

import org.cocos2d.nodes.CCDirector;

public class ScreenshotWindow extends WindowDialog {

	/**
	 * Target rectangle, in border-image pixels, into which the screenshot is scaled on wide
	 * screens; CROP_TOP and CROP_BOTTOM also bound the narrow-screen rectangle.
	 */
	final private static int CROP_LEFT = 112;
	final private static int CROP_TOP  = 40;
	final private static int CROP_RIGHT  = 735;
	final private static int CROP_BOTTOM  = 390;
	
	/**
	 * Set before the posted construction runs, so repeated show calls are dropped until a
	 * dismissal or failed setup clears it.
	 */
	private static boolean showed = false;	
	
	private Params mParams;
	private class Params {
		public String titleText;
		public String winText;
		public Bitmap screen;
		
		public Params(String _titleText, String _winText, Bitmap _screen) {
			titleText = _titleText;
			winText = _winText;
			screen = _screen;
		}
	}
	
	public static void show(final String title, final String winText, final Bitmap screen) {
		if (showed)
			return;
		
		showed = true;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new ScreenshotWindow(title, winText, screen);
			}
		});
    }
	
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		showed = false;
	}
	
	@Override
	public void createLandScapeDialog() {
        // Narrow screens, under 800 pixels wide, use the second border image, its own target
        // rectangle and tag point.
        boolean small = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().widthPixels < 800;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds of the border image are decoded, which gives the output size without
        // loading its pixels.
        options.inJustDecodeBounds = true;
        Locale.getDefault().getLanguage();
        // Point handed to the Facebook post together with the image, chosen per border.
        Point tag = null;
    	try {
    		if (small) {
    			BitmapFactory.decodeStream(ServiceLocator.getContentService().getInputStream("screenshot_border_2.png"), null, options);
                tag = new Point(22,22);
    		}
    		else {
    			BitmapFactory.decodeStream(ServiceLocator.getContentService().getInputStream("screenshot_border.png"), null, options);
                tag = new Point(13,4);
    		}
			
		} catch (IOException e) {
			e.printStackTrace();			
		}
    	
    	int h = options.outHeight;
    	int w = options.outWidth;
    	// The output bitmap has exactly the border's size so the border can be drawn across the
    	// whole canvas.
    	final Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); 
    	
    	Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    	
        Canvas layer = new Canvas(image);

        if (small) {
        	// The narrow-screen rectangle is inset on every side, spanning 185 to 667 horizontally
        	// and 76 to 390 vertically.
        	layer.drawBitmap(mParams.screen, null, new Rect(175 + 10, CROP_TOP + 36, 675 - 8, CROP_BOTTOM), pnt);
        }
        else {
        	layer.drawBitmap(mParams.screen, null, new Rect(CROP_LEFT, CROP_TOP, CROP_RIGHT, CROP_BOTTOM), pnt);
        }
        // The caller's screenshot is recycled right after drawing, so it can't be drawn again
        // afterwards.
        mParams.screen.recycle();
        
        Bitmap overlay;
        if (small)
        	overlay = ServiceLocator.getContentService().getImage("screenshot_border_2.png");
        else
        	overlay = ServiceLocator.getContentService().getImage("screenshot_border.png");
        
        // The border is drawn last so its frame covers the edges of the scaled screenshot.
        layer.drawBitmap(overlay, null,
        		new Rect(0, 0, w, h), null);
        overlay.recycle();

		dialog().setContentView(R.layout.make_screenshot_view);
		dialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes key code 84 so the dialog ignores it; every other key passes on.
				if (keyCode == 84)
					return true;
				else
					return false;
			}
		});	
		        
        TextView titleText = (TextView)dialog().findViewById(R.id.title);
        titleText.setText(mParams.titleText);
        
        TextView infoText = (TextView)dialog().findViewById(R.id.info_text);
        infoText.setText(mParams.winText);
        
        Button closeButton = (Button)dialog().findViewById(R.id.but_close);
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog().dismiss();
				SoundSystem.playSound(R.raw.mouse_click);
				showed = false;
			}
		});       
        
        // Copied into a final local so the click listener can capture it.
        final Point tagPosition = tag;
        Button fbButton = (Button)dialog().findViewById(R.id.but_fb);
        fbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting is skipped while an upload is in progress, but the dialog closes either
				// way.
				if (!FacebookUtil.isUploading()) {
					SocialHelper.postImageToFacebook(image, "",tagPosition);
				}
				 dialog().dismiss();
			}
		});
                
        Button orqutButton = (Button)dialog().findViewById(R.id.but_orqut);
        orqutButton.setVisibility(View.GONE);                
        
        Button thirdButton = (Button)dialog().findViewById(R.id.but_third);
        thirdButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageAlbumHelper.instance().saveImageToPhotoAlbum(image);
				dialog().dismiss();				
			}
		});
        
        // Every close path ends here, resetting the guard and releasing the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				showed = false;
				ScreenshotWindow.this.discard();
			}
		});
        
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
                ScreenshotWindow.this.appear();
			}
		});
        
        dialog().show();
	}
	
	private ScreenshotWindow(String title, String winText, Bitmap screen) {
		mParams = new Params(title, winText, screen);
		createDialog();
	}
}
