/*
 * Shows a dialog with a title, an optional message (read as HTML when it contains a bold tag), an
 * optional image, up to two labelled action buttons, a close button and an optional line of bottom
 * text. showAlert() uses a static flag to keep only one window open and builds it on the UI thread
 * through the GL view. The arguments travel through Params to createLandScapeDialog, which wires
 * every view. Each button dismisses the dialog and then calls its own listener if one was given,
 * and the dismiss listener clears the flag and discards the window.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;

import org.cocos2d.nodes.CCDirector;

public class ImageTwoTextsWindow extends WindowDialog
{
	public interface OnClickListener
	{
		void onClick();
	}
	
	/**
	 * Holds the constructor arguments until the layout is filled; any of them may be null.
	 */
	private class Params
	{
		public Params(String title, String message, String textOne, ImageTwoTextsWindow.OnClickListener listenerOne, String textTwo, ImageTwoTextsWindow.OnClickListener listenerTwo, ImageTwoTextsWindow.OnClickListener listenerClose, String bottomText, Bitmap bmp)
		{
			this.title = title;
			this.message = message;
			this.text1 = textOne;
			this.listener1 = listenerOne;
			this.text2 = textTwo;
			this.listener2 = listenerTwo;
			this.listenerClose = listenerClose;
			this.bottomText = bottomText;
			this.bmp = bmp;
		}
		
		public String title;
		public String message;

		public String text1;
		public OnClickListener listener1;
		
		public String text2;
		public OnClickListener listener2;
		
		public ImageTwoTextsWindow.OnClickListener listenerClose;
		public String bottomText;

		public Bitmap bmp;
	}
	
	/**
	 * Maps a button style to a drawable resource; DEFAULT uses the same drawable as BROWN.
	 */
	public enum ButtonColor
	{
		BROWN		(R.drawable.button_brown),
		DEFAULT		(R.drawable.button_brown),
		GREEN		(R.drawable.trader_button_green_size),
		RED			(R.drawable.button_red_inv);
		
		ButtonColor(int resId)
		{
			_resId = resId;
		}
		
		int _resId;
		
		int getResId()
		{
			return _resId;
		}
	}
	
	private Params mParams;
	
	/**
	 * Static guard that allows one such window at a time; it is reset on dismiss or on a failed
	 * init.
	 */
	private static boolean showed;
	

	public ImageTwoTextsWindow (String title, String message, String textOne, OnClickListener listenerOne, String textTwo, OnClickListener listenerTwo, OnClickListener listenerClose, String bottomText, Bitmap bmp)
	{
		super();
		// Arguments are stored before createDialog, and createLandScapeDialog reads them only from
		// mParams.
		this.mParams = new Params(title, message, textOne, listenerOne, textTwo, listenerTwo, listenerClose, bottomText, bmp);
		this.createDialog();
	}
	
	@Override
	public void initDialogFail()
	{
		super.initDialogFail();
		showed = false;
	}
	
	public static void showAlert(final String title, final String message, final String textOne, final OnClickListener listenerOne, final String textTwo, final OnClickListener listenerTwo, final OnClickListener listenerClose, final String bottomText, final Bitmap bmp)
	{
		// A call made while a window is already showing is dropped, not queued.
		if (showed)
			return;
		
		showed = true;
		
		// Construction is posted to the GL view so the dialog is built on the UI thread.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new ImageTwoTextsWindow(title, message, textOne, listenerOne, textTwo, listenerTwo, listenerClose, bottomText, bmp);
			}
		});
	}
	
	@Override
	public void createLandScapeDialog()
	{
		String title = mParams.title;
		String message = mParams.message;

        String textOne = mParams.text1;
        OnClickListener listenerOne = mParams.listener1;
        
        String textTwo = mParams.text2;
        OnClickListener listenerTwo = mParams.listener2;
        
        OnClickListener listenerClose = mParams.listenerClose;
        
        String bottomText = mParams.bottomText;
        
        Bitmap bmp = mParams.bmp;
		
		dialog().setContentView(R.layout.image_2text_view);
		dialog().setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface arg0)
			{
				appear();
			}
		});
		
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				// Both buttons, the close button and cancel all dismiss, so this runs on each
				// close and the flag cannot stay set.
				showed = false;
				discard();
			}
		});
		
		
		Button buttonFirst = (Button)dialog().findViewById(R.id.but_first);
		final RelativeLayout layoutFirst = (RelativeLayout)dialog().findViewById(R.id.button1_layout);
		TextView textFirst = (TextView)dialog().findViewById(R.id.textView6);
		
		Button buttonSecond = (Button)dialog().findViewById(R.id.but_second);
		final RelativeLayout layoutSecond = (RelativeLayout)dialog().findViewById(R.id.button2_layout);
		TextView textSecond = (TextView)dialog().findViewById(R.id.TextView01);
		ImageView imageView = (ImageView)dialog().findViewById(R.id.imageView1);
		if(bmp!=null){
			imageView.setImageBitmap(bmp);
		}
		
		// A null label hides the whole button layout and sets no click listener, so a listener
		// passed with null text never fires.
		if (textOne != null)
		{
			textFirst.setText(textOne);
			
			buttonFirst.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A null listener still closes the dialog.
					SoundSystem.playSound(R.raw.mouse_click);
					dialog().dismiss();
					if (listenerOne != null)
						listenerOne.onClick();
				}
			});
		}
		else
		{
			layoutFirst.setVisibility(View.GONE);
		}
		
        if (textTwo != null)
        {
        	textSecond.setText(textTwo);
			
			buttonSecond.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					SoundSystem.playSound(R.raw.mouse_click);
					dialog().dismiss();
					if (listenerTwo != null)
						listenerTwo.onClick();
				}
			});
        }
		else
		{
			layoutSecond.setVisibility(View.GONE);
		}
			
		
		((Button)dialog().findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SoundSystem.playSound(R.raw.mouse_click);
				dialog().dismiss();
				if (listenerClose != null)
					listenerClose.onClick();
			}
			
		});
		
		TextView titleView = (TextView)dialog().findViewById(R.id.title);
		TextView textView = (TextView)dialog().findViewById(R.id.info_text);
		
		titleView.setText(title);
		
		if (message != null)
		{
			// Messages with a bold tag are parsed as HTML, where plain newlines would collapse, so
			// they are turned into line breaks first.
			if (message.contains("<b>"))
			{
				message = message.replaceAll("\n", "<br/>");
				textView.setText(Html.fromHtml(message));
			}
			else
				textView.setText(message);
		}
		else
			textView.setVisibility(View.GONE);
		
		TextView bottomView = (TextView)dialog().findViewById(R.id.bottomText);
		if (bottomText != null)
		{
			// With bottom text the message keeps at least two lines, and when the message reports
			// exactly one line, a leading newline pushes the bottom text down.
			textView.setMinLines(2);
			bottomView.setVisibility(View.VISIBLE);
			if (textView.getLineCount() == 1)
				bottomText = "\n" + bottomText;
			bottomView.setText(bottomText);
		}
		else
			bottomView.setVisibility(View.GONE);
		
		
		// A back press or outside touch cancels the dialog; this closes it and runs the close
		// listener just as the close button does, but without its click sound.
		dialog().setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				if (listenerClose != null)
				{
					listenerClose.onClick();
				}
			}
		});

		dialog().show();
	}
}
