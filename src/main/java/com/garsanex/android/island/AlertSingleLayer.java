/*
 * Shows at most one modal alert at a time over the cocos2d game. Each static showAlert variant
 * checks and sets the shared showed flag, then posts construction of an AlertSingleLayer to the GL
 * view's thread. The constructor packs its arguments into Params and calls createDialog. The
 * portrait and landscape overrides pick a layout and run makeDialog, which binds the title,
 * message, up to two buttons, the close button and an optional auto-close timer, then they reapply
 * any image or button colours stored earlier. Dismissal, or a failed init, clears showed so the
 * next alert can appear.
 */
package com.garsanex.android.island;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowsManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class AlertSingleLayer extends WindowDialog {

	private int mTime = 0;
	/**
	 * Guard shared by every instance and every showAlert variant. It is set before the dialog
	 * exists and cleared only in initDialogFail and the dismiss listener, so calls made while an
	 * alert is up are dropped rather than queued.
	 */
	static private boolean showed;
	
	/**
	 * The OK text goes into the second button slot with no listener. Button 1 gets null text, so
	 * its layout is hidden and OK only dismisses.
	 */
	static public void showWarning(String text)
	{
		showAlert(Game.getStringById(R.string.warningTitleText), 
				  text, 
				  Game.getStringById(R.string.buttonOkText), 
				  null);
	}
	static public void showWarning(int resId)
	{
		showWarning(Game.getStringById(resId));
	}

	/**
	 * Remembered by setImage and setupButtons so that createPortraitDialog and
	 * createLandScapeDialog can reapply them after makeDialog replaces the content view.
	 */
	private AlertImage mImage=null;
	private AlertButton mButtonColor=null;
	private ScheduledThreadPoolExecutor mExecutorLocal;
	


	
	/**
	 * Single-button form: bText and listener fill the second slot, and the same listener also
	 * serves as the close listener, so the close button and back key act like the button.
	 */
	static public void showAlert(final String title, 
								 final String text, 
								 final String bText, 
								 final OnClickListener listener)
	{
		if(showed) return;
		
		showed=true;

		// Construction is posted to the GL view rather than run on the caller's thread. The caller
		// therefore returns before the dialog exists, while showed is already true.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new AlertSingleLayer(title, text, null, null, null, bText, listener, null, listener,false, 0);
			}
		});
	}
	
	/**
	 * Unlike the other two-button forms, listener is bound to the first button. The second button
	 * (text2) gets no listener, and there is no close listener.
	 */
	static public void showAlert(final String title, 
			 final String text, 
			 final String text1, String text2,
			 final OnClickListener listener)
	{
		if(showed) return;
		
		showed=true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new AlertSingleLayer(title, text, text1, listener, null, text2, null, null, null,false, 0);
			}
		});
	}
	
	/**
	 * Same as the single-button form, except that closing or cancelling calls listenerClose
	 * instead of the button's listener.
	 */
	static public void showAlert(final String title, 
								 final String text, 
								 final String bText1, 
								 final OnClickListener listener,
								 final OnClickListener listenerClose)
	{
		if(showed) return;
		
		showed=true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new AlertSingleLayer(title, text, null, null, null, bText1, listener, null, listenerClose,false, 0);
			}
		});
	}

	static public void showAlert(final String title, 
			 final String text, 
			 final String bText, 
			 final OnClickListener listener,
			 final int time)
	{
		if(showed) return;
		
		showed=true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				// time is passed on, so this alert closes by itself after that many seconds.
				new AlertSingleLayer(title, text, null, null, null, bText, listener, null, listener,false, time);
			}
		});
	}

	/**
	 * Two buttons; listener2 doubles as the close listener.
	 */
	static public void showAlert(final String title, 
								 final String text, 
								 final String bText1, 
								 final OnClickListener listener1,
								 final String bText2,
								 final OnClickListener listener2)
	{
		if(showed) return;
		
		showed=true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new AlertSingleLayer(title, text, bText1, listener1, null, bText2, listener2, null, listener2,false, 0);
			}
		});
	}

	static public void showAlert(final String title, 
			 final String text, 
			 final String bText1, 
			 final OnClickListener listener1, 
			 final Bitmap img1, 
			 final String bText2, 
			 final OnClickListener listener2,
			 final Bitmap img2)
	{
		if(showed) return;
		
		showed=true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new AlertSingleLayer(title, text, bText1, listener1, img1, bText2, listener2, img2, listener2,false, 0);
			}
		});
	}

	static public void showAlert(final String title, 
									 final String text, 
									 final String bText1, 
									 final OnClickListener listener1,
									final ButtonColor color1,
									 final String bText2, 
									 final OnClickListener listener2,
									 final ButtonColor color2
									)
		{
			if(showed) return;

			showed=true;

			CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
				@Override
				public void run() {
					// setupButtons is called on the new instance after its constructor returns. It
					// records the colours in mButtonColor, so a later portrait or landscape
					// rebuild keeps them.
					new AlertSingleLayer(title, text, bText1, listener1, null, bText2, listener2, null, listener2,false, 0).setupButtons(color1, color2);
				}
			});
		}
	
	static public void showAlert(final String title, 
			 final String text, 
			 final String bText1, 
			 final OnClickListener listener1, 
			 final String bText2, 
			 final OnClickListener listener2,
			 final OnClickListener listener3)
	{
		if(showed) return;
		
		showed=true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new AlertSingleLayer(title, text, bText1, listener1, null, bText2, listener2, null, listener3,false, 0);
			}
		});
	}

	static public void showAlert(final String title, 
			 final String text, 
			 final String bText1, 
			 final OnClickListener listener1, 
			 final String bText2, 
			 final OnClickListener listener2,
			 final OnClickListener listener3,
			 final boolean changePos)
	{
		if(showed) return;
		
		showed=true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new AlertSingleLayer(title, text, bText1, listener1, null, bText2, listener2, null, listener3,changePos, 0);
			}
		});
	}

	static public void showAlert(final String title, 
			 final String text, 
			 final String bText1, 
			 final OnClickListener listener1, 
			 final Bitmap img1,
			 final String bText2, 
			 final OnClickListener listener2,
			 final Bitmap img2,
			 final OnClickListener listener3,
			 final boolean changePos)
	{
		if(showed) return;
		
		showed=true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new AlertSingleLayer(title, text, bText1, listener1, img1, bText2, listener2, img2, listener3,changePos, 0);
			}
		});
	}
	
	/**
	 * The only variant that passes keepPortButton. When true, buttons are wired and their
	 * listeners fire even in portrait, as makeDialog shows.
	 */
	static public void showAlert(
			final String title, 
			final String text, 
			final String bText1, 
			final OnClickListener listener1,
			final Bitmap img1,
			final String bText2, 
			final OnClickListener listener2,
			final Bitmap img2,
			final OnClickListener listener3,
			final boolean changePos,
			final int time,
			final boolean keepPortButton)
	{
		if(showed) return;
		
		showed=true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new AlertSingleLayer(title, text, bText1, listener1, img1, bText2, listener2, img2, listener3,changePos, time, keepPortButton);
			}
		});
	}
	
	
	public void setImage(int resId, boolean isBottom){
		setImage(resId, null, isBottom, false);
	}
	
	public void setImage(int resId){
		setImage(resId, null, false, false);
	}
	
	public void setImage(Bitmap bitmap, boolean isBottom)
	{
		setImage(-1, bitmap, isBottom, false);
	}
	
	public void setImage(Bitmap bitmap)
	{
		setImage(-1, bitmap, false, false);
	}
	
	public void setImage(int resId, Bitmap bitmap, boolean isBottom){
		setImage(resId, bitmap, isBottom, false);
	}
	
	/**
	 * Does nothing if WindowDialog reported mInitFailed. Otherwise it stores the arguments in
	 * mImage first, so a rebuild can call this again with the same values.
	 */
	public void setImage(int resId, Bitmap bitmap, boolean isBottom, boolean isFull){
		if(mInitFailed)
			return;
		
		mImage=new AlertImage(resId, bitmap, isBottom, isFull);
		
		ImageView img=(ImageView)mDialog.findViewById(R.id.imageView1);
		img.setVisibility(View.VISIBLE);
		
		// A non-null bitmap wins over resId, which is why the bitmap-only overloads pass -1 as
		// resId.
		if(bitmap==null){
			img.setImageResource(resId);
		}
		else{
			img.setImageBitmap(bitmap);
		}
		if (isFull) {
			img.setPadding(0, 0, 0, 0);
		}
		// Moves the text under the image. addRule with subject 0 removes RIGHT_OF from the text
		// and CENTER_VERTICAL from the image, and the text is then placed BELOW imageView1 and
		// centred horizontally.
		if(isBottom){
			TextView text=(TextView)mDialog.findViewById(R.id.info_text);
			RelativeLayout.LayoutParams newParams=new RelativeLayout.LayoutParams(text.getLayoutParams());
			newParams.addRule(RelativeLayout.RIGHT_OF,0);
			newParams.addRule(RelativeLayout.BELOW, R.id.imageView1);
			newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			text.setLayoutParams(newParams);
			
			RelativeLayout.LayoutParams newParams2=new RelativeLayout.LayoutParams(img.getLayoutParams());
			newParams2.addRule(RelativeLayout.CENTER_VERTICAL,0);
			img.setLayoutParams(newParams2);
		}
	}
	
	/**
	 * Snapshot of the last setImage arguments, replayed in full after a layout rebuild.
	 */
	private class AlertImage{
		int imageId;
		Bitmap bitmap;
		boolean textBottom;
		boolean fullImage;
		
		public AlertImage(int imageId, Bitmap bitmap, boolean isBottom, boolean fullImage) {
			this.imageId=imageId;
			this.bitmap=bitmap;
			this.textBottom=isBottom;
			this.fullImage = fullImage;
		}
	}
	
	/**
	 * Snapshot of the last setupButtons colours, replayed after a layout rebuild.
	 */
	private class AlertButton{
		ButtonColor color1;
		ButtonColor color2;
		
		public AlertButton(ButtonColor color1, ButtonColor color2) {
			this.color1=color1;
			this.color2=color2;
		}
	}
	
	/**
	 * Maps each colour to a background drawable. BROWN and DEFAULT share the same resource, and
	 * DEFAULT is substituted when a colour is null.
	 */
	public enum ButtonColor {
		BROWN(R.drawable.button_brown),
		DEFAULT(R.drawable.button_brown),
		GREEN(R.drawable.trader_button_green_size),
		RED(R.drawable.button_red_inv);
		
		int _resId;
		
		ButtonColor(int resId){
			_resId=resId;
		}
		
		int getResId(){
			return _resId;
		}
	}
	
	public interface AlertLayerListener{
		public void onCloseButton();
		public void onButton1();
		public void onButton2();
	}
	
	public interface OnClickListener
	{
		public void onClick();
	}
	
	/**
	 * Holds every constructor argument, so that makeDialog can rebuild the whole dialog from
	 * scratch for either orientation.
	 */
	private class Params
	{
		public String title;
		public String message;
		
		public String       text1;
		public OnClickListener listener1;
		public Bitmap image1;
		
		public String       text2;
		public OnClickListener listener2;
		public Bitmap image2;
		
		public OnClickListener listenerClose;
		public boolean swapButtons;
		public boolean keepPortButton = false;
		
		public int timeToClose;
		
		public Params(String title,
					  String message,
					  
					  String       text1,
					  OnClickListener listener1,
					  Bitmap image1,

					  String       text2,
					  OnClickListener listener2,
					  Bitmap image2,
					  
					  OnClickListener listenerClose,
					  boolean swapButtons,
					  int timeToClose,
					  boolean keepPart
					  )
		{
			this.title    = title;
			this.message  = message;
			
			this.text1 = text1;
			this.listener1 = listener1;
			this.image1 = image1;
			
			this.text2 = text2;
			this.listener2 = listener2;
			this.image2 = image2;
			
			this.listenerClose = listenerClose;
			this.swapButtons = swapButtons;
			
			this.timeToClose = timeToClose;
			
			this.keepPortButton = keepPart;
		}
	}
	
	private Params mParams;

	/**
	 * Delegates with keepPortButton false, so in portrait the buttons are hidden and listeners do
	 * not fire.
	 */
	public AlertSingleLayer(final String title, 
							final String message, 
							final String bText1, 
							final OnClickListener listener1,
							final Bitmap image1,
							final String bText2, 
							final OnClickListener listener2,
							final Bitmap image2,
							final OnClickListener listenerClose,
							final boolean swapButtons,
							final int timeToClose)
	{
		this(title, message, 
				bText1, listener1, image1,
				bText2, listener2, image2,
				listenerClose, 
				swapButtons, timeToClose,
				false
				);
	}
	
	/**
	 * Only stores Params and calls createDialog; building the views is left to the create*Dialog
	 * overrides through makeDialog.
	 */
	public AlertSingleLayer(
			final String title, 
			final String message, 
			final String bText1, 
			final OnClickListener listener1,
			final Bitmap image1,
			final String bText2, 
			final OnClickListener listener2,
			final Bitmap image2,
			final OnClickListener listenerClose,
			final boolean swapButtons,
			final int timeToClose,
			final boolean keepPortButton)
	{
		mParams = new Params(
				title, 
				message, 
				bText1, 
				listener1, 
				image1, 
				bText2, 
				listener2, 
				image2, 
				listenerClose, 
				swapButtons, 
				timeToClose, 
				keepPortButton);
		
		createDialog();
	}

	/**
	 * Clears showed because the dismiss listener that normally resets it is never reached when
	 * init fails; otherwise every later showAlert would return early.
	 */
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		
		showed = false;
	}
	

	/**
	 * The layout is set before makeDialog, which reads mLayout in setContentView. Image and
	 * colours are reapplied afterwards because the new content view starts from the layout
	 * defaults.
	 */
	@Override
	public void createPortraitDialog() {
		mLayout = R.layout.alert_view_new_port;
		makeDialog();
		if(mImage!=null){
			setImage(mImage.imageId, mImage.bitmap, mImage.textBottom, mImage.fullImage);
		}
		if(mButtonColor!=null){
			setupButtons(mButtonColor.color1, mButtonColor.color2);
		}
	}


	@Override
	public void createLandScapeDialog() {
		mLayout = R.layout.alert_view_new;
		makeDialog();
		if(mImage!=null){
			setImage(mImage.imageId, mImage.bitmap, mImage.textBottom, mImage.fullImage);
		}
		if(mButtonColor!=null){
			setupButtons(mButtonColor.color1, mButtonColor.color2);
		}
	}


	/**
	 * Defaults to the landscape layout until one of the create*Dialog overrides sets it.
	 */
	private int mLayout = R.layout.alert_view_new;

	/**
	 * Rebuilds the dialog content from mParams on every call. It then shows the dialog, so each
	 * orientation builder ends with a visible dialog.
	 */
	private void makeDialog()
	{
		final String title = mParams.title;
		final String message = mParams.message;
		
		final String       bText1 = mParams.text1;
		final OnClickListener listener1 = mParams.listener1;
		final Bitmap image1 = mParams.image1;

		final String       bText2 = mParams.text2;
		final OnClickListener listener2 = mParams.listener2;
		final Bitmap image2 = mParams.image2;

		final OnClickListener listenerClose = mParams.listenerClose;
		final boolean swapButtons = mParams.swapButtons;
		
		int timeToClose = mParams.timeToClose;
		
		mDialog.setContentView(mLayout);
		RelativeLayout mainLayout = (RelativeLayout)mDialog.findViewById(R.id.mainLayoutWithBg);
		
		// Seconds left before auto-close. A value of 0 or below starts no timer.
		mTime = timeToClose;
		if(timeToClose>0 )
		{
			// A single thread ticks once a second. Each tick is posted to the GL thread so update
			// and mTime stay on that thread. A rebuild shuts the old mExecutorLocal down before
			// replacing it.
			if(mExecutorLocal != null)
			{
			    mExecutorLocal.shutdownNow();
			}
			mExecutorLocal = new ScheduledThreadPoolExecutor(1);
		    
			// The first tick comes after one second. With timeToClose 3, update runs at roughly 1
			// s, 2 s and 3 s, leaving mTime at 2, 1, then 0, and the dismiss happens on the third
			// tick.
			mExecutorLocal.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
						@Override
					   	public void run() {
							update();
						}
					});
				}
			}, 1000, 1000, TimeUnit.MILLISECONDS);
		}
		
		Button b1 = (Button)mDialog.findViewById(R.id.but_first);
		RelativeLayout button1_layout = (RelativeLayout)mDialog.findViewById(R.id.button1_layout);
		TextView b1_Text = (TextView)mDialog.findViewById(R.id.textView6);
		ImageView b1_Img = (ImageView)mDialog.findViewById(R.id.imageView2);
		
		Button b2 = (Button)mDialog.findViewById(R.id.but_second);
		RelativeLayout button2_layout = (RelativeLayout)mDialog.findViewById(R.id.button2_layout);
		TextView b2_Text = (TextView)mDialog.findViewById(R.id.TextView01);
		ImageView b2_Img = (ImageView)mDialog.findViewById(R.id.imageView4);
		
		final boolean isExitAlert = mParams.keepPortButton;
				
		// Buttons are only bound in landscape or when keepPortButton is set. In any other case the
		// whole button row is made invisible below.
		if(WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE || isExitAlert) 
		{
			if(bText1!=null)
			{
				b1_Text.setText(bText1);
				
				b1.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(final View v) {
		    			SoundSystem.playSound(R.raw.mouse_click);
		    			mDialog.dismiss();
		    			// Orientation is checked again at click time. A dialog built with
		    			// keepPortButton false that is clicked in portrait dismisses without
		    			// calling listener1.
		    			if (listener1 != null && (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE || isExitAlert)) {
		    				listener1.onClick();
		    			}
		            }
		        });
				
				// The backgrounds are swapped only when both buttons are present. A later
				// setupButtons call sets both backgrounds again and overrides this swap.
				if(bText2!=null && swapButtons==true)
				{
					Drawable bg1 = b1.getBackground();
					Drawable bg2 = b2.getBackground();
					
					b1.setBackgroundDrawable(bg2);
					b2.setBackgroundDrawable(bg1);
				}
			}
			else
			{
				button1_layout.setVisibility(View.GONE);
			}
			
			if(bText2!=null)
			{
				b2_Text.setText(bText2);
				b2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						SoundSystem.playSound(R.raw.mouse_click);
						mDialog.dismiss();
						if (listener2 != null && (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE || isExitAlert)) {
							listener2.onClick();
						}
					}
				});
			}
			else
			{
				button2_layout.setVisibility(View.GONE);
			}
			
		} else {
			// INVISIBLE rather than GONE keeps the row's space in the layout while hiding the
			// buttons.
			if(mDialog!=null){
				mDialog.findViewById(R.id.buttonsLayout).setVisibility(View.INVISIBLE);
			}
		}
		
		// Button images are applied whatever the orientation, even when the button row is
		// invisible.
		if(image1!=null)
		{
			b1_Img.setImageBitmap(image1);
			b1_Img.setVisibility(View.VISIBLE);
		}
		else
		{
			b1_Img.setVisibility(View.GONE);
		}
		
		if(image2!=null)
		{
			b2_Img.setImageBitmap(image2);
			b2_Img.setVisibility(View.VISIBLE);
		}
		else
		{
			b2_Img.setVisibility(View.GONE);
		}
		
		Button but_close = (Button)mDialog.findViewById(R.id.but_close);
		but_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	SoundSystem.playSound(R.raw.mouse_click);
            	mDialog.dismiss();
        		// The close button always dismisses, but listenerClose follows the same
        		// orientation rule as the other buttons.
        		if (listenerClose != null && (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE || isExitAlert)) {
        			listenerClose.onClick();
        		}
            }
        });
	
		TextView titleView = (TextView)mDialog.findViewById(R.id.title);
		TextView infoText = (TextView)mDialog.findViewById(R.id.info_text);
		titleView.setText(title);
		
		if(message != null)
		{
			// Only messages containing bold tags are rendered as HTML. Newlines become br tags
			// first, because Html.fromHtml would otherwise collapse them.
			if (message.contains("<b>")) {
				String msg = message.replaceAll("\n", "<br/>");
				infoText.setText(Html.fromHtml(msg));
			} else {
				infoText.setText(message);
			}
		}
		else
		{
			infoText.setVisibility(View.GONE);
		}
		
		// Cancel (for example the back key) calls listenerClose with no orientation check, unlike
		// the close button.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(final DialogInterface arg0) {
				arg0.dismiss();
				if (listenerClose != null) {
					listenerClose.onClick();
				}
				discard();
			}
			
		});
		
		// Every dismissal path ends here: a button, close, cancel or the timer. Clearing showed
		// re-enables showAlert, and the timer executor is stopped and dropped.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(final DialogInterface dialog) {
				showed = false;
				if(mExecutorLocal != null)
				{
				    mExecutorLocal.shutdownNow();
				    mExecutorLocal = null;
				}
				
				discard();
			}
		});
		
		mDialog.show();
	}
	
	/**
	 * LinkMovementMethod makes links in the HTML clickable. The text is not saved in mParams, so
	 * makeDialog sets info_text from mParams.message again on a rebuild.
	 */
	public void setHtmlMessage(String message){
		TextView infoText = (TextView)mDialog.findViewById(R.id.info_text);
		infoText.setMovementMethod(LinkMovementMethod.getInstance());
		Spanned text = Html.fromHtml(message);
		infoText.setText(text);
	}	
	
	/**
	 * Colours are recorded before they are applied, so they survive rebuilds. Color1 styles the
	 * first button and color2 the second.
	 */
	public void setupButtons(ButtonColor color1, ButtonColor color2){
		if(mInitFailed)
			return;
		
		mButtonColor=new AlertButton(color1, color2);
		
		Button okButton = (Button)mDialog.findViewById(R.id.but_first);
		Button cancelButton = (Button)mDialog.findViewById(R.id.but_second);

		setButtonColor(okButton, color1);
		setButtonColor(cancelButton, color2);
	}
	
	/**
	 * A null colour falls back to DEFAULT.
	 */
	private void setButtonColor(final Button button, ButtonColor type){
		if(type==null){
			type=ButtonColor.DEFAULT;
		}
		
		button.setBackgroundResource(type.getResId());
	}
		
	/**
	 * Runs on the GL thread once per timer tick.
	 */
	private void update()
	{
		--mTime;
		// Clamping keeps mTime at 0 if extra ticks arrive after shutdown.
		mTime = Math.max(mTime, 0);
		if( mTime <=0)
		{
		    // Any exception from stopping the executor is ignored so the dismiss below still runs.
		    try{
                mExecutorLocal.shutdownNow();
            }catch(Exception e){}
		    
			// The dismiss is handed to the activity's UI thread because this code runs on the GL
			// thread.
			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Allows this dialog to be built in portrait; see the button rules in makeDialog.
	 */
	@Override
	public boolean canPortrait() {
		return true;
	}
}
