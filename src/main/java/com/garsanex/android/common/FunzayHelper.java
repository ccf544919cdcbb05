/*
 * Connects the cocos2d game activity to the Fz SDK: start inflates a layout holding an FzView,
 * starts and binds FzService, and sets the view's notification and push flags, while stop unbinds
 * and stops the service. Push permission comes from the "show" flag in the "show_f_flag"
 * preferences and from NotifySetParam events, which reach pushesAllowedValue through
 * setPushesAllowed2; start and enableNotifications then apply that value. While TutorialController
 * reports the tutorial is not over, both flags are forced off. View work is posted to the OpenGL
 * view's thread, so fzView stays null until start's runnable has run, and most methods here skip
 * the call or catch the exception when it is null.
 */
package com.garsanex.android.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;

import org.cocos2d.nodes.CCDirector;

public class FunzayHelper {

	/**
	 * Assigned in onServiceConnected once the bindService call in start has connected.
	 */
	private static FzServiceInterface fzService;

	/**
	 * Built in start's runnable and passed again by stop, so that the same service is stopped.
	 */
	private static Intent i;
	private static FrameLayout container;
	private static FzView fzView;
	/**
	 * Holds a Boolean loaded from prefs or derived from a NotifySetParam event; only a Boolean
	 * is applied, anything else falls back to pushesAllowedDefault.
	 */
	private static volatile Object pushesAllowedValue;
    private static EventListener notifyParamListener;

    /**
     * Only read in start; nothing in this class changes it from true.
     */
    private static boolean notificationsAllowed = true;

	private static boolean pushesAllowedDefault = true;

    /**
     * Only stored by setEnabled and returned by isEnabled; no other method in this class reads it.
     */
    private static boolean enabled = false;

	/**
	 * fzService becomes null on disconnect; showFunzay2 checks for this.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			fzService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			fzService = FzServiceInterface.Stub.asInterface(service);
		}
	};

	/**
	 * When FzUDID_manager throws FzNotReadyException, the caller gets an empty string rather than
	 * an exception.
	 */
	public static String getUdid() {

		String udid = "";

		try {
			udid = FzUDID_manager.getFzUDID();
		} catch (FzNotReadyException e) {
			e.printStackTrace();
		}

		return udid;
	}

	public static void disableNotifications() {
		// Posted to the handler from CCDirector.sharedDirector().getOpenGLView() so that the view is only touched by
		// that thread.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				// If start's runnable has not run yet, nothing happens, and start later applies
				// its own flags.
				if (fzView != null) {
					fzView.getController().setNotificationsAllowed(false);
					fzView.getController().setPushesAllowed(false);
				}
			}
		});
	}

    public static void enableNotifications() {
        // The method only acts once the tutorial is over, or below API 10 regardless of the
        // tutorial; in every other case the call is ignored.
        if(TutorialController.sharedController().isOver() || Build.VERSION.SDK_INT < 10 ){
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    if (fzView != null) {

                        fzView.getController().setNotificationsAllowed(true);
                        if(pushesAllowedValue != null && pushesAllowedValue instanceof Boolean){
                            fzView.getController().setPushesAllowed((Boolean)pushesAllowedValue);
                        }else{
                            fzView.getController().setPushesAllowed(pushesAllowedDefault);
                        }
                    }
                }
            });

        }

    }

    /**
     * An Integer turns pushes on and a Double turns them off; any other type keeps true. The
     * resulting Boolean is stored, so a later enableNotifications applies it too.
     */
    public static void setPushesAllowed2(Object pushesAllowedValue){

        boolean showPushes = true;
        FunzayHelper.pushesAllowedValue = pushesAllowedValue;
        // A null argument only clears the stored value to null, so later calls to start or
        // enableNotifications fall back to pushesAllowedDefault.
        if(FunzayHelper.pushesAllowedValue != null){
            if(FunzayHelper.pushesAllowedValue instanceof Integer){
                showPushes = true;
            }else if(FunzayHelper.pushesAllowedValue instanceof Double){
                showPushes = false;
            }
            FunzayHelper.pushesAllowedValue = showPushes;
            if(fzView != null){
                fzView.getController().setPushesAllowed(showPushes);
            }


            // The result is saved under "show" in "show_f_flag", the same entry that start reads
            // back, so the choice survives restarts. For example, a Double argument saves false
            // and turns pushes off on the view.
            SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("show_f_flag", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("show", showPushes);

            editor.commit();

            // During the tutorial, both flags are forced off again, undoing the push change just
            // made to the view.
            if ( !TutorialController.sharedController().isOver() && fzView != null ) {
                fzView.getController().setNotificationsAllowed(false);
                fzView.getController().setPushesAllowed(false);
            }
        }

    }

    public static void start(final com.elravo.fzmobile.fzview.observer.FzViewObserver observer, final com.elravo.fzmobile.service.GameConfig gameConfig) {
        SharedPreferences prefs = CCDirector.sharedDirector().getActivity().getSharedPreferences("show_f_flag", Context.MODE_PRIVATE);
        // getBoolean returns a primitive that is boxed, so the stored value is a Boolean here, and
        // it is true when nothing was ever saved.
        pushesAllowedValue = prefs.getBoolean("show", true);

        notifyParamListener = new EventListener("NotifySetParam") {
            @Override
            public void onEvent(Object param1, Object param2) {
                setPushesAllowed2(param1);
            }
        };
        // The listener is registered before the view exists, so events that arrive earlier only
        // update the stored value and the preferences.
        EventBus.getInstance().addListener(notifyParamListener);

        // Everything that touches views or the activity runs later on the GL view's thread, so
        // fzView is still null when start returns.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = CCDirector.sharedDirector().getActivity();

                LayoutInflater layoutInflater
                        = (LayoutInflater)activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                container = (FrameLayout)layoutInflater.inflate(R.layout.funzay_layout, null, false);
                // The layout is inflated without a parent and added over the existing content as a
                // full-screen layer.
                activity.addContentView(container, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));

                fzView = (FzView)container.findViewById(R.id.fzView);

                fzView.addObserver(observer);

                final Settings settings = new Settings(gameConfig);
                i = new Intent(activity, FzService.class);

                i.putExtra("KEY_SETTINGS", settings);

                //run service and bind to it
                activity.startService(i);
                // The service is both started and bound: starting keeps it running apart from the
                // binding, and binding delivers its interface to serviceConnection.
                activity.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

                fzView.getController().setSupportId(InstallationId.getInstallationId(CCDirector.theApp));

                fzView.getController().setNotificationsAllowed(notificationsAllowed);
                if(pushesAllowedValue != null && pushesAllowedValue instanceof Boolean){
                    fzView.getController().setPushesAllowed((Boolean)pushesAllowedValue);
                }else{
                    fzView.getController().setPushesAllowed(pushesAllowedDefault);
                }
                // This check comes after the flags from preferences, so the tutorial override wins
                // over them.
                if ( !TutorialController.sharedController().isOver() ) {
                    fzView.getController().setNotificationsAllowed(false);
                    fzView.getController().setPushesAllowed(false);
                }

                fzView.getController().setPlayerLevel(Integer.valueOf(gameConfig.getPlayerLevel()));


                checkUpdates();
            }
        });

	}

	public static FzView getView() {
		return fzView;
	}

	/**
	 * Forwards the activity's resume to the FzView; before start's runnable has run this does
	 * nothing.
	 */
	public static void resume () {
		if (fzView != null) {
			fzView.onResume();
			checkCrashes();
		}
	}

	public static void pause () {
		if (fzView != null) {
			fzView.onPause();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		if (fzView != null) {
			try {
				fzView.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * unbindService throws IllegalArgumentException for a connection that is not bound, for
	 * example when stop runs before start or a second time. The catch prints it, and stopService
	 * is then skipped.
	 */
	public static void stop () {
		try {
			if (serviceConnection != null) {
				Log.v("connection", String.valueOf(serviceConnection));
				CCDirector.sharedDirector().getActivity().unbindService(serviceConnection);
				CCDirector.sharedDirector().getActivity().stopService(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike onActivityResult there is no null check; a null fzView raises NullPointerException,
	 * which the catch prints.
	 */
	public static void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			fzView.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only NullPointerException is caught here, so any other exception from the controller reaches
	 * the caller.
	 */
	public static void setPlayerLevel2(int playerLevel) {
		try {
			fzView.getController().setPlayerLevel(playerLevel);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	public static void savePayment2(String localId, String productId, Double price, String currencyCode, Double realPrice) {
		try {
			fzView.getController().savePayment(localId, productId, price, currencyCode, realPrice);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void checkCrashes() {
		Log.v("FunzayHelper", "Check for crashes");
	}

	private static void checkUpdates() {
		Log.v("Funzai", "Check for updates");

	}

	public static void showFunzay2() {
		// Below API 10 this only logs; if fzService is not bound, the error toast is shown.
		if(android.os.Build.VERSION.SDK_INT < 10){
			Log.e("Show Funzay", "min android sdk version is 10");
			return;
		}
		try {
			// isLoggedIn is a remote call, so it can throw RemoteException, which the outer catch
			// handles; the toast is shown both when the service is not bound and when it reports
			// no login.
			if (fzService == null || !fzService.isLoggedIn()) {
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
					@Override
					public void run() {
						final Toast toast = Toast.makeText(CCDirector.theApp,
                                CCDirector.theApp.getResources().getString(R.string.funzay_http_error_override), Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			} else {
				try {
					fzView.getController().showFunzay(Constants.Location.PAGE_EMPTY);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// requestLayout is posted to the GL view's thread after showFunzay has been
				// called.
				CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
					@Override
					public void run() {
						fzView.requestLayout();
					}
				});

			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

    public static void setEnabled(boolean enabled){
        FunzayHelper.enabled = enabled;
    }

    public static boolean isEnabled(){ return enabled; }
}
