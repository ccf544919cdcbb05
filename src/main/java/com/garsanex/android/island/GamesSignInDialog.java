/*
 * Shows a dialog for signing in to and out of a games service through GamesHelper, with
 * achievement and ratings buttons that work only while signed in. The static show posts a Runnable
 * through c.h().f().post. It opens the dialog only when e.a returns 0 and otherwise shows a
 * warning message. While open, the dialog listens on EventBus for NotifyGpsStateChanged and reruns
 * updateButtons each time. updateButtons greys and disables controls and starts or stops a dot
 * animation driven by a one-thread scheduler. Dismissing the dialog shuts that scheduler down and
 * removes the listener.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.e;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.games.GamesHelper;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class GamesSignInDialog {
	/**
	 * Index into ellipsisFrames, always 0 to 2. It is changed only inside runOnUiThread.
	 */
	private int ellipsisStep;
	/**
	 * Null while no animation runs; stopEllipsisAnimation resets it to null.
	 */
	private ScheduledThreadPoolExecutor ellipsisTimer;
	private Dialog dialog;
	private EventListener gpsStateObserver;

	private static final String ellipsisFrames[] = {".", "..", "..."};

	/**
	 * Read when the object is built. If it is null, the constructor returns before creating the
	 * dialog, so nothing is shown.
	 */
	private GamesHelper gamesClient = ServiceLocator.getGameController().getRequestQueue();

	public static void show(){
        c.h().f().post(new Runnable() {
            public void run() {
                Activity activity = c.h().b();
                int r = e.a(activity);

                if(r == 0)
                    new GamesSignInDialog();
                else
                {
                    MessageDialog.show(activity.getString(R.string.warningTitleText),
                            activity.getString(R.string.google_play_services_unavailable),
                            activity.getString(R.string.buttonCloseText),
                            null,
                            null,
                            null,
                            null);
                }
            }
        });
    }

	public GamesSignInDialog() {
		if(gamesClient == null)
			return;

		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.google_plus_view);

		gpsStateObserver = new EventListener("NotifyGpsStateChanged")
        {
            @Override
            public void onEvent(Object obj, Object params) {
                Log.e("gps", "mGpsStateObserver") ;
                updateButtons();
            }};
        EventBus.getInstance().addListener(gpsStateObserver);

        Button btClose = (Button)dialog.findViewById(R.id.but_close);
        btClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        // Sets the controls to the current sign-in state before the dialog appears.
        updateButtons();
		
		// Reached both from the close button and from the sign-out confirmation. It stops the
		// timer so no ticks keep posting to the UI thread.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(ellipsisTimer != null)
					ellipsisTimer.shutdownNow();
				
				EventBus.getInstance().removeListener(gpsStateObserver);
			}
		});
		dialog.show();
	}
	
	private void updateButtons() {
		final boolean connected = gamesClient.isSignedIn();
		final int state = gamesClient.getConnectionState();
        // A state of 0 or 2 counts as connecting.
        boolean connecting = state == 0 || state == 2;
        
        Log.e("GPS window state = ", String.valueOf(state));

        // The filter stays null while signed in, and passing null to setColorFilter clears any
        // earlier grey. When signed out, the filter has saturation 0.
        ColorMatrixColorFilter nightness = null;
		if(!connected) 
		{
	        ColorMatrix greyScale =  new ColorMatrix(); 
	        greyScale.setSaturation(0);
	        nightness = new ColorMatrixColorFilter( greyScale );
        }
		
		final Button buttonSignIn = (Button)dialog.findViewById(R.id.button_sign_in);
		
		TextView textSignIn = (TextView)dialog.findViewById(R.id.TextView02);
		textSignIn.setText(connected ? R.string.sign_out_text : R.string.sign_in_text);

        // While connecting, the sign-in button is disabled and the dots animate. Otherwise the
        // button gets a click handler that calls toggleSignIn.
        if (connecting) {
        	buttonSignIn.setEnabled(false);
        	buttonSignIn.getBackground().setColorFilter(nightness);
            startEllipsisAnimation();
        } else {
            stopEllipsisAnimation();
            buttonSignIn.setEnabled(true);
            buttonSignIn.getBackground().setColorFilter(null);
            buttonSignIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	toggleSignIn();
                }});
        }
        
        Button buttonAchievements = (Button)dialog.findViewById(R.id.button_achies);
        ImageView imageAchievements = (ImageView)dialog.findViewById(R.id.imageView1);
        
        // Click handlers are attached only while connected; when signed out the buttons are
        // disabled anyway.
        if(connected)
        	buttonAchievements.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					com.google.android.gms.games.a_2 gamesClient = GamesSignInDialog.this.gamesClient.getGamesClient();
					// Request code 5001 is the same one openRatings uses.
					ServiceLocator.getGameController().getActivity().startActivityForResult(gamesClient.e(), 5001);					
				}
			});
        
        buttonAchievements.getBackground().setColorFilter(nightness);
        imageAchievements.setColorFilter(nightness);
        buttonAchievements.setEnabled(connected);

        Button buttonRatings = (Button)dialog.findViewById(R.id.button_ratings);
        ImageView imageRatings = (ImageView)dialog.findViewById(R.id.imageView2);

        if(connected)
        	buttonRatings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openRatings();
				}
			});

        buttonRatings.getBackground().setColorFilter(nightness);
        imageRatings.setColorFilter(nightness);
        buttonRatings.setEnabled(connected);
    }

    /**
     * Replaces any running timer with a new one-thread scheduler. Every 600 ms it posts a step to
     * the UI thread that cycles the text ".", "..", "...", ".". The first change comes 600 ms
     * after the start.
     */
    protected void startEllipsisAnimation() {
        if (ellipsisTimer != null) {
            ellipsisTimer.shutdownNow();
        }
        ellipsisTimer = new ScheduledThreadPoolExecutor(1);
        final TextView ellipsisView = (TextView) dialog.findViewById(R.id.ellipsis);
        ellipsisView.setVisibility(View.VISIBLE);
        ellipsisView.setText(".");
        ellipsisStep = 0;
        ellipsisTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getGameController().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ellipsisStep = (ellipsisStep + 1) % 3;
                        ellipsisView.setText(ellipsisFrames[ellipsisStep]);
                    }
                });
            }
        }, 600, 600, TimeUnit.MILLISECONDS);
    }

    /**
     * Nulling the timer lets a later start or dismiss skip the shutdown.
     */
    protected void stopEllipsisAnimation() {
        if (ellipsisTimer != null) {
            ellipsisTimer.shutdownNow();
            ellipsisTimer = null;
        }
        TextView ellipsisView = (TextView) dialog.findViewById(R.id.ellipsis);
        ellipsisView.setVisibility(View.GONE);
    }
    
    private void openRatings() {
		com.google.android.gms.games.a_2 gamesClient = this.gamesClient.getGamesClient();
		// The client is fetched before this check, but it is used only when signed in.
		if(this.gamesClient.isSignedIn() == false)
			return;

		ServiceLocator.getGameController().getActivity().startActivityForResult(gamesClient.d(), 5001);

	}

	/**
	 * When signed out, it starts sign-in and refreshes the controls to show the new connection
	 * state. When signed in, it asks for confirmation, and only the yes button signs out and
	 * closes the dialog.
	 */
	void toggleSignIn() {
		if (gamesClient.isSignedIn() == false) {
			gamesClient.beginSignIn();
			updateButtons();
        } else {
        	Activity activity = ServiceLocator.getGameController().getActivity();
        	String title = activity.getString(R.string.warningTitleText);
        	String text = activity.getString(R.string.sign_out_warning);
        	String buttonYes = activity.getString(R.string.buttonYesText);
        	String buttonCancel = activity.getString(R.string.buttonCancelText);
        	
            MessageDialog.show(title, text, buttonYes, new MessageDialog.Callback() {
	            
				@Override
				public void onResult() {
					gamesClient.signOut();
					dialog.dismiss();
				}
			}, buttonCancel, null, null); 
            
        }
    }
}
