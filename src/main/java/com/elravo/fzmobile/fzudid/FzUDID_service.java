/*
 * Lets other apps' managers collect the identifier this app stored for a host through a bound
 * service. onBind returns an FzBinder only for the get action; any other action gets a plain
 * Binder. FzBinder reads the value from preferences once, when it is created, using the host extra
 * of the binding intent. Each transaction echoes the caller's first int and then writes the stored
 * string, or null if there is none.
 */
package com.elravo.fzmobile.fzudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.helpers.DeviceInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FzUDID service. Returns fzudid for outer applications
 */
public final class FzUDID_service extends Service {
	public static final String FZUDID_GET_ACTION = "com.elravo.fzmobile.GETFZUDID";
	public static final String FZUDID_HOST_KEY = "fzudid_host";

	@Override
	public IBinder onBind(final Intent intent) {
		if(FZUDID_GET_ACTION.equals(intent.getAction())) {
			return new FzBinder(this,intent);
		} else {
			return new Binder();
		}
	}

	public static final String getUDIDOnReady() {
		return DeviceInfo.getFzUdid();
	}

	private static class FzBinder extends Binder {
		private String mFzUDID;

		public FzBinder(final Context context, final Intent intent) {
			SharedPreferences settings=context.getSharedPreferences(
					FzUDID_manager.PREFS_NAME, MODE_PRIVATE);
			// Same key format as FzUDID_manager.storeFzUDID. The value is read once, so later
			// writes are not seen by this binder.
			mFzUDID = settings.getString(FzUDID_manager.getKeyForHost(intent.getStringExtra(FZUDID_HOST_KEY)), null);
			Logger.getLogger("FzUDID_manager").log(Level.FINE,"Loading fzudid from " +	context.getPackageName() + " store " +	mFzUDID);
		}

		@Override
		public boolean onTransact(final int code,final Parcel data, final Parcel reply, final int flags) {
			// The order is int then string, which is the order onServiceConnected reads them back.
			reply.writeInt(data.readInt());
			reply.writeString(mFzUDID);
			return true;
		}
	}

	/**
	 * FzUDID getter
	 */
	public static final String getUDID() throws FzNotReadyException {
		// Throws FzNotReadyException until the manager's sync has completed.
		return FzUDID_manager.getFzUDID();
	}
}
