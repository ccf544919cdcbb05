/*
 * Shows a modal info dialog with a title and text taken from a parameter map, and a button that
 * opens the PurchaseGiftsWindow dialog. showWindow does nothing while mShow is set. Otherwise it
 * disables cocos2d touch dispatch and pauses the director before posting window creation to the
 * OpenGL view. On dismissal, onDialogDismiss runs on the OpenGL thread, re-enables touch, and if
 * mShow is still set clears it and resumes the director. initDialogFail clears mShow when creation
 * fails.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;

import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BankInfoWindow extends WindowDialog {
	private static boolean mShow = false;
	private Params mParams;
	
	@Override
	public void createLandScapeDialog() {
		HashMap<String, Object> param = mParams.param;
		dialog().setContentView(R.layout.bank_info_view);
		
		// param must hold String values under "title" and "text"; any other type throws
		// ClassCastException here.
		String title = (String)param.get("title");
		String text = (String)param.get("text");
		Activity activity = CCDirector.sharedDirector().getActivity();
		String shopBtnText = activity.getString(R.string.toBankButton); 
		
		TextView titleText = (TextView) dialog().findViewById(R.id.title);
		TextView infoText = (TextView) dialog().findViewById(R.id.info_text);
		Button shopBtn = (Button) dialog().findViewById(R.id.but_first);
		TextView shopBtnTextView = (TextView) dialog().findViewById(R.id.textView6);
		
		titleText.setText(title);
		infoText.setText(text);
		shopBtnTextView.setText(shopBtnText);
		
		shopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the purchase dialog on top of this one; it does not dismiss this window.
				PurchaseGiftsWindow.showDialog();
			}
		});
		
	    
	    dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The dismiss work is queued to the OpenGL thread, where touch and director state
				// are changed.
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						onDialogDismiss();
					}
				});
				discard();
			}
		});
	    
		Button butClose = (Button) dialog().findViewById(R.id.but_close);
		butClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				// cancel dismisses the dialog, so the dismiss listener above does the cleanup.
				dialog().cancel();
			}
		});
		
		dialog().show();
		
	}
	
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		mShow = false;
	}

	private class Params {
		public Params(HashMap<String, Object> param) {
			this.param = param;
		}
		
		public HashMap<String, Object> param;
	}
	
	public static void showWindow(final HashMap<String, Object> param) {
		if(mShow)
			return;
		
		mShow = true;
		// Touch is stopped and the director paused before creation is posted, so the game freezes
		// at once rather than when the dialog appears.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();
		
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new BankInfoWindow(param);
			}
		});
	}
	
	public BankInfoWindow(HashMap<String, Object> param) {
		super();
		mParams = new Params(param);
		createDialog();
	}
	
	private void onDialogDismiss() {
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		// Touch is always re-enabled, but the director is resumed only while mShow is set, which
		// pairs it with the pause done in showWindow.
		if(!mShow)
			return;
		mShow = false;
		CCDirector.sharedDirector().resume();
	}
}
