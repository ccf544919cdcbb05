/*
 * Shows a dialog for Google Play Games sign-in, achievements and leaderboards. showDialog checks
 * Play Services availability and either builds the window or shows an alert. createLandScapeDialog
 * registers an observer so that every "NotifyGpsStateChanged" notification re-runs updateWindow.
 * updateWindow greys out and disables the achievement and leaderboard buttons while signed out,
 * and runs an animated ellipsis while the helper's state means waiting. Dismissing the dialog
 * stops the ellipsis timer, unregisters the observer and calls discard, so all of this shared
 * state lasts exactly as long as the dialog.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.gps.GpsHelper;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class GooglePlusWindow extends WindowDialog{

    private GpsHelper mGpsHelper;
    private NotificationObserver mGpsStateObserver;

    public static void showDialog() {
        // View.post queues the Runnable on the UI thread, so the availability check and the
        // dialog's construction run there and not on the cocos2d GL thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = CCDirector.sharedDirector().getActivity();
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                    // No reference is kept. The constructor's createDialog call drives all setup.
                    new GooglePlusWindow();
                } else {
                    AlertLayer.showAlert(activity.getString(R.string.warningTitleText),
                            activity.getString(R.string.google_play_services_unavailable),
                            activity.getString(R.string.buttonCloseText), null, null, null, null);
                }
            }
        });
    }
    
    @Override
    public void createLandScapeDialog() {
    	mGpsHelper = ServiceLocator.getGameService().getGpsHelper();
    	// Without a helper this returns before the content is set and before any observer is
    	// added, so no dialog is shown.
    	if (mGpsHelper == null) {
    	    return;
        }

        mDialog.setContentView(R.layout.google_plus_view);

        // The observer is added before the first updateWindow call and is removed only in the
        // dismiss listener. Without that removal, later notifications would call updateWindow on a
        // discarded dialog.
        mGpsStateObserver = new NotificationObserver("NotifyGpsStateChanged") {
            @Override
            public void onMessage(Object sender, Object data) {
                Log.e("gps", "mGpsStateObserver");
                updateWindow();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mGpsStateObserver);

        Button but_close = (Button)mDialog.findViewById(R.id.but_close);
    	but_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundSystem.playSound(R.raw.mouse_click);
				mDialog.dismiss();
			}
        });

        updateWindow();

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Stopping the timer here ends the UI-thread posts that would otherwise keep
                // updating the ellipsis after dismissal.
                if (mExecutor != null) {
                    mExecutor.shutdownNow();
                }
                NotificationCenter.defaultCenter().removeObserver(mGpsStateObserver);
                discard();
            }
        });

        mDialog.show();
    }
    
    public GooglePlusWindow() {
    	super();
        createDialog();
    }

    /**
     * The filter is a zero-saturation (greyscale) matrix while signed out and null while signed
     * in. For example, signed out in state 0 gives a greyed, disabled sign-in button with the
     * ellipsis running, while any state other than 0 or 2 enables the button and clears its tint.
     */
    private void updateWindow() {
        boolean isSignedIn = mGpsHelper.isSignedIn();
        int state = mGpsHelper.getState();
        // states 0 and 2 show the waiting indicator instead of an active sign-in button
        boolean waiting = (state == 0 || state == 2);
        Log.e("GPS window state = ", String.valueOf(state));
        ColorMatrixColorFilter filter = null;
        if(!isSignedIn) {
        	ColorMatrix matrix = new ColorMatrix();
        	matrix.setSaturation(0);
        	filter = new ColorMatrixColorFilter(matrix);
        }

        final Button signInBtn = (Button)mDialog.findViewById(R.id.button_sign_in);
        TextView text = (TextView)mDialog.findViewById(R.id.TextView02);
        text.setText(isSignedIn ? R.string.sign_out_text : R.string.sign_in_text);
        if(waiting) {
            signInBtn.setEnabled(false);
            signInBtn.getBackground().setColorFilter(filter);
            startWaiting();
        } else {
            stopWaiting();
            signInBtn.setEnabled(true);
            signInBtn.getBackground().setColorFilter(null);
            // The listener is replaced on every refresh. The disabled state in the waiting branch,
            // not the absence of a listener, is what blocks clicks.
            signInBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSignInClicked();
                }
            });
        }

        Button achiesBtn = (Button)mDialog.findViewById(R.id.button_achies);
        ImageView view = (ImageView)mDialog.findViewById(R.id.imageView1);

        // Listeners are only attached while signed in, but one attached earlier stays after
        // sign-out. setEnabled(false) below is what stops it from firing.
        if(isSignedIn) {
            achiesBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final GoogleApiClient apiClient = mGpsHelper.getApiClient();
                    Activity activity = ServiceLocator.getGameService().getActivity();
                    // Leaderboards use the same request code 5001, so results from the two screens
                    // are not told apart here.
                    activity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 5001);
                }
            });
        }

        // One shared filter tints the button background and its icon, so both grey out or clear
        // together.
        achiesBtn.getBackground().setColorFilter(filter);

        view.setColorFilter(filter);
        achiesBtn.setEnabled(isSignedIn);

        Button ratingBtn = (Button)mDialog.findViewById(R.id.button_ratings);
        view = (ImageView)mDialog.findViewById(R.id.imageView2);

        if(isSignedIn) {
            ratingBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onShowRatings();
                }
            });
        }

        ratingBtn.getBackground().setColorFilter(filter);
        view.setColorFilter(filter);
        ratingBtn.setEnabled(isSignedIn);
    }

    private static final String[] dots = {".", "..", "..."};
    private ScheduledThreadPoolExecutor mExecutor;

    private int mCurrentDot;
    /**
     * Any previous executor is shut down first so repeated waiting refreshes don't stack timers.
     * The first tick comes after 600 ms and repeats every 600 ms. Each tick hops to the UI thread,
     * which is the only place mCurrentDot and the TextView change. Trace: "." at start, ".." at
     * 600 ms, "..." at 1200 ms, "." again at 1800 ms.
     */
    protected void startWaiting() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        mExecutor = new ScheduledThreadPoolExecutor(1);
        final TextView ellipsis = (TextView)mDialog.findViewById(R.id.ellipsis);
        ellipsis.setVisibility(View.VISIBLE);
        ellipsis.setText(".");
        mCurrentDot = 0;
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getGameService().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentDot = (mCurrentDot + 1) % 3;
                        ellipsis.setText(dots[mCurrentDot]);
                    }
                });
            }
        }, 600, 600, TimeUnit.MILLISECONDS);
    }

    /**
     * Nulling the executor lets startWaiting and the dismiss listener skip it. GONE also frees the
     * ellipsis's layout space.
     */
    protected void stopWaiting() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        TextView ellipsis = (TextView)mDialog.findViewById(R.id.ellipsis);
        ellipsis.setVisibility(View.GONE);
    }

    private void onShowRatings() {
        final GoogleApiClient apiClient = mGpsHelper.getApiClient();
    	// Sign-in is re-checked because it may have changed between binding the listener and the
    	// click.
    	if (mGpsHelper.isSignedIn()) {
            Activity activity = ServiceLocator.getGameService().getActivity();
            activity.startActivityForResult(
                    Games.Leaderboards.getAllLeaderboardsIntent(apiClient), 5001);
        }
    }

    /**
     * When signed out, sign-in starts and the window refreshes at once so the new helper state
     * shows without waiting for a notification. When signed in, only the Yes choice of the alert
     * signs out and closes the dialog. Cancel has no listener, so the dialog stays open.
     */
    void onSignInClicked() {
        if (!mGpsHelper.isSignedIn()) {
            mGpsHelper.beginUserInitiatedSignIn();
            updateWindow();
        } else {
            // user wants to sign out
            final Activity activity = ServiceLocator.getGameService().getActivity();
            AlertLayer.showAlert(activity.getString(R.string.warningTitleText),
                    activity.getString(R.string.sign_out_warning),
                    activity.getString(R.string.buttonYesText),
                    new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            mGpsHelper.signOut();
                            mDialog.dismiss();
                        }
                    },
                    activity.getString(R.string.buttonCancelText), null, null);
        }
    }

}
